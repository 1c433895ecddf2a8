package com.cx.droid.xgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cx.droid.xgg.service.CheckAdverService;

import org.junit.Test;

/** Job 1: the launcher shows the login screen or, with a stored login, the home menu. */
public class StartTest extends AppTestBase {

    @Test
    public void opensOnLoginScreenWithoutStoredLogin() throws Exception {
        device.launch();
        device.pass(200);
        assertNotNull(device.find("btn_login_submit"));
        assertEquals(null, device.service(CheckAdverService.class));
    }
}
