/*
 * Drives start, binding, the home menu, the version badge, logout and exit on a Device against the
 * platform. It checks the views on screen, the toasts, the stored login state, whether
 * CheckAdverService runs and which screens the platform sees online. Some tests stop the platform
 * or open a socket that never replies, to reach the paths for network failure.
 */
package com.cx.droid.xgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cx.droid.xgg.page.SubstanceActivity;
import com.cx.droid.xgg.page.frag.AboutFragment;
import com.cx.droid.xgg.page.frag.AdverPlayFragment;
import com.cx.droid.xgg.page.frag.HomeFragment;
import com.cx.droid.xgg.page.frag.SettingFragment;
import com.cx.droid.xgg.service.CheckAdverService;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-4 and 12: start, binding with a code, the home menu, logout and exit. */
public class HomeTest extends AppTestBase {

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    @Test
    public void startShowsLoginScreenWithoutLoginAndHomeMenuWithIt() throws Exception {
        device.launch();
        // Without a login, the app starts on the login screen and the service is not running.
        assertNotNull(device.find("btn_login_submit"));
        assertNull(device.service(CheckAdverService.class));
        device.type("edt_login_code", "246810");
        device.click("btn_login_submit");
        device.pass(1000);
        device.close();
        // A new Device launched after binding shows the home menu with the login name and runs the
        // service, so the login persists across launches.
        device = new com.cx.droid.xgg.start.Device();
        device.launch();
        device.pass(100);
        assertEquals("hall-screen-1", text("tv_user_id"));
        assertNotNull(device.service(CheckAdverService.class));
    }

    @Test
    public void bindingWithIssuedCodeStoresLoginAndShowsHomeMenu() throws Exception {
        bind();
        // A successful binding shows its toast, stores the login name, starts the service, and
        // within a second the platform lists this device's id as online.
        assertEquals("Login Successful.", ShadowToast.getTextOfLatestToast());
        assertEquals("hall-screen-1", text("tv_user_id"));
        assertEquals("hall-screen-1", XggApp.getApp().getLoginName());
        assertTrue(XggApp.getApp().isLogin());
        assertNotNull(device.service(CheckAdverService.class));
        assertTrue(waitFor(() -> platform.getOnlineScreens().contains(XggApp.getApp().getDeviceUuid()), 1000));
    }

    @Test
    public void bindingFailuresToastAndKeepLoginScreen() throws Exception {
        device.launch();
        device.type("edt_login_code", "13579");
        device.click("btn_login_submit");
        device.pass(1000);
        // An unissued code and an empty code each get their own toast, and neither leaves the
        // login screen.
        assertEquals("The binding code 13579 is not issued.", ShadowToast.getTextOfLatestToast());

        device.type("edt_login_code", "");
        device.click("btn_login_submit");
        device.pass(1000);
        assertEquals("Please enter the binding code.", ShadowToast.getTextOfLatestToast());

        platform.stop();
        device.type("edt_login_code", "246810");
        device.click("btn_login_submit");
        device.pass(4000);
        // With the platform stopped, the network-error toast shows and the screen stays unbound.
        assertEquals(XggApp.getApp().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(device.find("btn_login_submit"));
        assertFalse(XggApp.getApp().isLogin());

        // a server that never answers: the request gives up after its one retry
        try (java.net.ServerSocket silent = new java.net.ServerSocket(Integer.getInteger("http.proxyPort"))) {
            int toasts = ShadowToast.shownToastCount();
            device.click("btn_login_submit");
            // The socket accepts the connection but never replies, so the toast comes only when
            // the request gives up, within 10 seconds.
            assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000));
            assertEquals(XggApp.getApp().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newVersionBadgeShowsOnlyWhenPlatformVersionDiffers() throws Exception {
        bind();
        // At bind time the published version matches the app, so the badge stays hidden.
        assertEquals(View.INVISIBLE, device.top().findViewById(R.id.img_new).getVisibility());
        assertFalse(XggApp.getApp().hasNewVer());

        publish("version", new JsonPrimitive("2"));
        XggApp.getApp().saveVerInfo("{\"code\":\"2001\",\"version\":\"2\"}");
        // saveVerInfo decides hasNewVer: a version that differs gives true, while an empty version
        // or an empty string gives false.
        assertTrue(XggApp.getApp().hasNewVer());
        XggApp.getApp().saveVerInfo("{\"code\":\"2001\",\"version\":\"\"}");
        assertFalse(XggApp.getApp().hasNewVer());
        XggApp.getApp().saveVerInfo("");
        assertFalse(XggApp.getApp().hasNewVer());
    }

    @Test
    public void badgeShowsOnceVersionCheckFindsNewVersion() throws Exception {
        // A newer version published before binding makes the badge visible within half a second
        // after binding.
        publish("version", new JsonPrimitive("2"));
        bind();
        device.pass(500);
        assertEquals(View.VISIBLE, device.top().findViewById(R.id.img_new).getVisibility());
    }

    @Test
    public void tilesOpenTheirScreensAndBuyShowsDialog() throws Exception {
        bind();
        Class<?>[] screens = {AdverPlayFragment.class, SettingFragment.class, AboutFragment.class};
        String[] tiles = {"ly_adver", "ly_setting", "ly_about"};
        for (int i = 0; i < tiles.length; i++) {
            android.app.Activity home = device.top();
            device.click(tiles[i]);
            // Each tile opens SubstanceActivity with the page-in animation and shows that tile's
            // fragment; back then returns to the menu.
            assertEquals(R.anim.page_in, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
            assertTrue(device.top() instanceof SubstanceActivity);
            assertTrue(screens[i].isInstance(((FragmentActivity) device.top()).getSupportFragmentManager()
                    .findFragmentById(R.id.adver_content)));
            device.key(KeyEvent.KEYCODE_BACK);
            device.pass(100);
        }
        // each return to the menu starts the service again: still one set of polling threads, one receiver
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && t.getClass().getName().endsWith("CheckAdverService$CheckAdverThread")
                && ReflectionHelpers.getField(t, "this$0") == device.service(CheckAdverService.class)).count());
        // Exactly one receiver for the version broadcast is still registered after the three
        // returns to the menu.
        assertEquals(1, shadowOf(XggApp.getApp()).getReceiversForIntent(new Intent("com.xgg.service.app.version")).size());
        device.click("btn_buy");
        // Buy shows a dialog with the buy message, and its first button closes it.
        assertEquals(XggApp.getApp().getString(R.string.msg_buy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        device.click("button1");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void logoutClearsLoginEndsTokenAndStopsService() throws Exception {
        bind();
        String token = XggApp.getApp().getToken();
        device.click("btn_logout");
        device.pass(1000);
        // Logout returns to the login screen, clears the login and stops the service.
        assertNotNull(device.find("btn_login_submit"));
        assertFalse(XggApp.getApp().isLogin());
        assertNull(device.service(CheckAdverService.class));

        // The ended token no longer syncs: the platform answers 2005.
        XggApp.getApp().saveLoginInfo("hall-screen-1", token);
        // Putting the old token back and launching again shows that the login is cleared once the
        // platform refuses that token.
        device.launch();
        device.pass(1500);
        assertFalse(XggApp.getApp().isLogin());
    }

    @Test
    public void logoutFailuresKeepLogin() throws Exception {
        bind();
        HomeFragment home = (HomeFragment) ((FragmentActivity) device.top()).getSupportFragmentManager()
                .findFragmentById(R.id.home_content);
        // delLoginInfo is given a response directly; code 2003 shows the failure toast and keeps
        // the login.
        home.delLoginInfo("{\"code\":\"2003\"}");
        assertEquals("Logout failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(XggApp.getApp().isLogin());

        platform.stop();
        device.click("btn_logout");
        device.pass(4000);
        // With the platform stopped, logout shows the same failure toast and keeps the login.
        assertEquals("Logout failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(XggApp.getApp().isLogin());

        // Codes 2005 and 2006 both clear the login, unlike 2003.
        for (String code : new String[]{"2005", "2006"}) {
            XggApp.getApp().saveLoginInfo("hall-screen-1", "t-1");
            home.delLoginInfo("{\"code\":\"" + code + "\"}");
            assertFalse(XggApp.getApp().isLogin());
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        device.launch();
        // Waiting past two seconds first makes sure no earlier back press still counts.
        device.pass(2100);
        device.key(KeyEvent.KEYCODE_BACK);
        assertEquals(XggApp.getApp().getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(device.hasExited());
        device.pass(2100);
        device.key(KeyEvent.KEYCODE_BACK);
        // A second back press more than two seconds after the first only shows the toast again.
        assertFalse(device.hasExited());
        device.key(KeyEvent.KEYCODE_BACK);
        // A back press right after that one exits.
        assertTrue(device.hasExited());
    }
}
