/*
 * These tests drive the app's live stream, update and about screens through the device and publish
 * helpers of AppTestBase. Each test binds first and then opens a home tile by its view id. Waits
 * of up to 11000 ms allow for the app's periodic checks before a screen change is asserted.
 */
package com.cx.droid.xgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.view.KeyEvent;

import com.alivc.player.AliVcMediaPlayer;
import com.cx.droid.xgg.page.frag.AboutFragment;
import com.cx.droid.xgg.page.frag.AdverMngFragment;
import com.cx.droid.xgg.page.frag.AdverPlayFragment;
import com.cx.droid.xgg.page.frag.LiveFragment;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9-11: live stream, update and about. */
public class ScreensTest extends AppTestBase {
    /**
     * The live stream URL is published as watchUrl and then compared with the player's URL and
     * data source.
     */
    private static final String LIVE = "http://server.example:8080/live/hall.m3u8";

    @Test
    public void liveUrlSwitchesToLivePlayerOnlyOnChange() throws Exception {
        bind();
        device.click("ly_adver");
        // published while the download screen counts down: the live stream ends the countdown
        assertTrue(waitFor(() -> shown(R.id.adver_content) instanceof AdverMngFragment, 11000));
        publish("watchUrl", new JsonPrimitive(LIVE));
        assertTrue(waitFor(() -> shown(R.id.adver_content) instanceof LiveFragment, 11000));
        LiveFragment live = (LiveFragment) shown(R.id.adver_content);
        AliVcMediaPlayer player = ReflectionHelpers.getField(live, "mPlayer");
        // Gives the player 300 ms of main-looper time to reach PLAYING.
        device.pass(300);
        assertEquals(AliVcMediaPlayer.State.PLAYING, player.getState());
        assertEquals(LIVE, player.getUrl());
        // Device treats a source that is not a file as a stream with no end, so it stays in
        // playing() until the app stops it.
        assertEquals(DataSource.toDataSource(LIVE), device.playing().get(0).getDataSource());
        device.key(KeyEvent.KEYCODE_VOLUME_UP);
        // One press up gives 40 and two presses down give 20. That means each step is 10 and the
        // player started at 30.
        assertEquals(40, player.getVolume());
        device.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        device.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(20, player.getVolume());

        device.networkOff();
        // networkOff clears the active network and broadcasts CONNECTIVITY_ACTION, and the app
        // answers with this toast.
        assertEquals(XggApp.getApp().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        device.pass(10500);
        // After more than one check period with the URL unchanged, the same LiveFragment instance
        // is still shown rather than a new one.
        assertSame(live, shown(R.id.adver_content));

        publish("watchUrl", new JsonPrimitive(""));
        assertTrue(waitFor(() -> shown(R.id.adver_content) instanceof AdverPlayFragment, 11000));
        // Clearing watchUrl goes back to ad playback, and the live player is destroyed, not just
        // paused.
        assertEquals(AliVcMediaPlayer.State.DESTROYED, player.getState());
        assertTrue(device.playing().isEmpty());
    }

    @Test
    public void advertScreenKeepsItsChecksOverScreenOffAndOn() throws Exception {
        bind();
        device.click("ly_adver");
        // Turning the screen off pauses and stops the front activity and takes its surfaces away.
        device.setScreenOn(false);
        // the sync's download list comes while the screen is off
        device.pass(11000);
        device.setScreenOn(true);
        publish("watchUrl", new JsonPrimitive(LIVE));
        // The live switch still happens after the screen comes back on, which shows the checks
        // kept running while it was off.
        assertTrue(waitFor(() -> shown(R.id.adver_content) instanceof LiveFragment, 11000));

        // a permission request that is interrupted gives empty results: not granted
        device.top().onRequestPermissionsResult(0, new String[0], new int[0]);
        // A request that comes back with no results finishes the activity.
        assertTrue(device.top().isFinishing());
    }

    @Test
    public void updateHandsNewVersionToDownloadManagerElseToasts() throws Exception {
        bind();
        device.click("ly_setting");
        device.click("btn_update");
        // The first click comes before any version info has been saved, so only a toast appears.
        assertEquals(XggApp.getApp().getString(R.string.msg_no_version), ShadowToast.getTextOfLatestToast());

        XggApp.getApp().saveVerInfo("{\"code\":\"2001\",\"version\":\"2\",\"softpath\":\"http://server.example:8080/ggx/files/xgg-2.apk\"}");
        device.click("btn_update");
        ShadowDownloadManager dm = shadowOf((DownloadManager) XggApp.getApp().getSystemService(Context.DOWNLOAD_SERVICE));
        // Once version info with a softpath is saved, a single click puts exactly one request into
        // DownloadManager, for that URL.
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request request = dm.getRequest(0);
        assertEquals("http://server.example:8080/ggx/files/xgg-2.apk", shadowOf(request).getUri().toString());
        assertEquals(XggApp.getApp().getString(R.string.app_name), shadowOf(request).getTitle());
        assertEquals(XggApp.getApp().getString(R.string.system_download_description), shadowOf(request).getDescription());
    }

    @Test
    public void aboutTileOpensAboutScreen() throws Exception {
        bind();
        device.click("ly_about");
        assertTrue(shown(R.id.adver_content) instanceof AboutFragment);
        // The about screen is checked to have built its view, not only to be the fragment that is
        // shown.
        assertNotSame(null, shown(R.id.adver_content).getView());
    }
}
