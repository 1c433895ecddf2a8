package com.cx.droid.xgg;

import com.cx.droid.xgg.platform.PlatformStandIn;
import com.cx.droid.xgg.start.Device;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Runs each test against the platform stand-in, with a copy of its data, on a Device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PlatformStandIn platform;
    protected Device device;
    protected Path data;

    @Before
    public void startPlatform() throws IOException {
        data = Files.createTempFile("platform", ".json");
        Files.copy(Paths.get("stubs/platform/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        platform = new PlatformStandIn(Integer.getInteger("http.proxyPort"), data,
                Paths.get("stubs/platform/files").toAbsolutePath());
        platform.start();
        device = new Device();
    }

    @After
    public void stopAll() throws IOException {
        device.close();
        platform.stop();
        Files.deleteIfExists(data);
    }

    /** Publishes value under key on the platform, as a user editing its data file. */
    protected void publish(String key, JsonElement value) throws IOException {
        JsonObject published = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        published.add(key, value);
        Files.writeString(data, published.toString());
    }

    /** Lets time pass until the condition holds, for at most ms milliseconds. */
    protected boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
            if (waited >= ms) {
                return false;
            }
            device.pass(100);
        }
        return true;
    }

    /** The fragment that the front activity shows in the given container. */
    protected android.support.v4.app.Fragment shown(int containerId) {
        return ((android.support.v4.app.FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(containerId);
    }

    /** The published data's JSON under key. */
    protected JsonElement published(String key) throws IOException {
        return JsonParser.parseString(Files.readString(data)).getAsJsonObject().get(key);
    }

    /** Opens the app and binds the screen with the issued code. */
    protected void bind() throws Exception {
        device.launch();
        device.type("edt_login_code", "246810");
        device.click("btn_login_submit");
        device.pass(1000);
    }
}
