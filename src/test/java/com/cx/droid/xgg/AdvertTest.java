/*
 * Drives the app on a Device against the platform through binding, the advert sync and download,
 * playback, unpublishing and captions. It checks the outcome in the app's database, in the
 * downloaded files and in the views on screen. Most tests begin with openAdvertsAndDownload, which
 * binds, opens the advert tile and waits until the download screen has given way to playback. Each
 * test then changes the published data or lets device time pass, and polls with waitFor until the
 * expected state appears or the time limit runs out.
 */
package com.cx.droid.xgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cx.droid.xgg.db.DBManager;
import com.cx.droid.xgg.page.HomeActivity;
import com.cx.droid.xgg.page.frag.AdverMngFragment;
import com.cx.droid.xgg.page.frag.AdverPlayFragment;
import com.cx.droid.xgg.utils.DownloadUtil;
import com.cx.droid.xgg.view.XGGPlayer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 5-8: background sync, advert download, playback and captions. */
public class AdvertTest extends AppTestBase {

    /**
     * Returns the ids of the advert elements stored in the app's database, in the order
     * getElements gives them. The database is opened and closed on each call, so repeated polling
     * within waitFor reads it afresh every time.
     */
    private List<String> storedIds() {
        DBManager db = new DBManager(XggApp.getApp());
        SQLiteDatabase sdb = db.openDB();
        List<String> ids = new ArrayList<>();
        for (Map<String, String> e : db.getElements(sdb)) {
            ids.add(e.get("id"));
        }
        db.closeDB();
        return ids;
    }

    private String text(String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    /**
     * Binds, opens the advert tile and waits out the sync's download and its return to playback;
     * returns the texts that the download screen showed.
     */
    private List<String> openAdvertsAndDownload() throws Exception {
        bind();
        device.click("ly_adver");
        // Waits up to 11 seconds of device time for the sync to swap the advert area to the
        // download screen.
        assertTrue(waitFor(() -> shown(R.id.adver_content) instanceof AdverMngFragment, 11000));
        List<String> shownTexts = new ArrayList<>();
        // Watchers record every text the title and percent views take from here on, so texts that
        // show only briefly can still be checked after the download.
        for (String id : new String[]{"tv_adver_mng_title", "tv_download_percent"}) {
            ((TextView) device.find(id)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    shownTexts.add(s.toString());
                }
            });
        }
        // The title's leading number drops from 5 to 4 across one second of device time.
        assertTrue(text("tv_adver_mng_title").startsWith("5 "));
        device.pass(1000);
        assertTrue(text("tv_adver_mng_title").startsWith("4 "));
        // Playback then replaces the download screen within 8 seconds.
        assertTrue(waitFor(() -> shown(R.id.adver_content) instanceof AdverPlayFragment, 8000));
        return shownTexts;
    }

    /** The view the advert container shows now: its last child. */
    private View playing() {
        RelativeLayout container = (RelativeLayout) device.find("view_adver_container");
        // Returns null when the container is empty; otherwise it returns the last child, which
        // RelativeLayout draws on top.
        return container.getChildCount() == 0 ? null : container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void syncDownloadsPublishedFilesAndDropsFailedOne() throws Exception {
        JsonObject content = published("contentlist").getAsJsonObject();
        // Adds a fourth file to the first advert of one release, with a URL the platform has no
        // file for, so that this one download fails.
        content.getAsJsonObject("r-2026").getAsJsonArray("adList").get(0).getAsJsonObject().getAsJsonArray("fileList")
                .add(JsonParser.parseString("{\"resourceId\":\"e-gone\",\"resourceName\":\"Gone\",\"resourceType\":\"0\","
                        + "\"switchTime\":\"5\",\"resourceUrl\":\"http://server.example:8080/ggx/files/gone.png\"}"));
        publish("contentlist", content);
        List<String> shownTexts = openAdvertsAndDownload();
        // The progress texts showed both download 1 of 4 and download 4 of 4, so the failing file
        // is counted among the attempts.
        assertTrue(shownTexts.containsAll(List.of("Downloading advert 1/4", "Downloading advert 4/4", "0K/0K")));
        // The three files the platform serves end up stored.
        for (String file : new String[]{"adver.png", "adver.mp4", "old.png"}) {
            assertTrue(file, DownloadUtil.get().hasFile("http://server.example:8080/ggx/files/" + file));
        }
        assertFalse(DownloadUtil.get().hasFile("http://server.example:8080/ggx/files/gone.png"));
        // Only the elements whose download succeeded remain in the database, in this order; the
        // failed one is dropped.
        assertEquals(List.of("e-pic", "e-video", "e-old"), storedIds());
        // Once the sync has finished, the app's download status is back to false.
        assertFalse(XggApp.getApp().getDownloadStatus());
    }

    @Test
    public void playbackShowsDefaultThenPictureThenVideoToItsEndThenDefault() throws Exception {
        openAdvertsAndDownload();
        // Right after the download the container is still empty; a picture, then the video, each
        // appear within 6 seconds.
        assertEquals(null, playing());
        assertTrue(waitFor(() -> playing() instanceof ImageView, 6000));
        assertTrue(waitFor(() -> playing() instanceof XGGPlayer, 6000));
        device.pass(1500);
        String left = text("video_time");
        device.pass(2000);
        assertNotEquals(left, text("video_time"));
        // The remaining-time text goes down while the video plays: two seconds later it differs
        // and compares lower as a string, for example "00:05" against "00:07".
        assertTrue(text("video_time").compareTo(left) < 0);
        assertTrue(waitFor(() -> !(playing() instanceof XGGPlayer), 8000));
        // When the video ends, the top view is an image created from the default advert drawable.
        assertEquals(R.drawable.adver_d, org.robolectric.Shadows.shadowOf(((ImageView) playing()).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void videoShownWhenScreenTurnsOffAndOnPlaysAgainAndLeavesWithItsEnd() throws Exception {
        openAdvertsAndDownload();
        assertTrue(waitFor(() -> playing() instanceof XGGPlayer, 12000));
        device.pass(1000);
        device.setScreenOn(false);
        // Turning the screen off stops all playback on the device.
        assertTrue(device.playing().isEmpty());
        device.setScreenOn(true);
        device.pass(500);
        // Turning the screen back on starts exactly one player again.
        assertEquals(1, device.playing().size());
        assertTrue(waitFor(() -> !(playing() instanceof XGGPlayer), 10000));
        device.pass(1000);
        // The video still leaves at its end, and one second later the container holds exactly one
        // child.
        assertEquals(1, ((RelativeLayout) device.find("view_adver_container")).getChildCount());
    }

    @Test
    public void unpublishedAdvertIsDeletedFromDatabaseAndStorage() throws Exception {
        openAdvertsAndDownload();
        JsonObject content = published("contentlist").getAsJsonObject();
        // Removing one release from the published content makes the next sync delete its element
        // within 11 seconds, and its file shortly after, while files of releases still published
        // stay.
        content.remove("r-2020");
        publish("contentlist", content);
        assertTrue(waitFor(() -> !storedIds().contains("e-old"), 11000));
        device.pass(500);
        assertFalse(DownloadUtil.get().hasFile("http://server.example:8080/ggx/files/old.png"));
        assertTrue(DownloadUtil.get().hasFile("http://server.example:8080/ggx/files/adver.png"));
    }

    @Test
    public void endedLoginClosesAdvertScreenAndShowsLogin() throws Exception {
        bind();
        device.click("ly_adver");
        // Replacing the published codes with an empty object ends the binding. The next sync then
        // closes the advert screen back to HomeActivity and clears the login, and the login button
        // must be findable again.
        publish("codes", new JsonObject());
        assertTrue(waitFor(() -> device.top() instanceof HomeActivity, 11000));
        device.pass(200);
        assertFalse(XggApp.getApp().isLogin());
        device.find("btn_login_submit");
    }

    @Test
    public void captionsValidNowScrollAndAreFetchedAgainAfterRollOver() throws Exception {
        JsonArray captions = published("captions").getAsJsonArray();
        // Adds a caption valid only far in the future, which must not appear in the scrolling
        // text.
        captions.add(JsonParser.parseString("{\"playTitle\":\"Soon\",\"infoContent\":\"Next year\","
                + "\"startTime\":\"2098-01-01 00:00:00\",\"endTime\":\"2099-01-01 00:00:00\"}"));
        publish("captions", captions);
        openAdvertsAndDownload();
        assertTrue(waitFor(() -> !text("adver_msg_view").isEmpty(), 2000));
        // Only the caption valid now is shown, as title, colon and content, followed by trailing
        // spaces.
        assertEquals("Welcome: Opening hours 9:00 to 18:00        ", text("adver_msg_view"));

        captions.get(0).getAsJsonObject().addProperty("infoContent", "Closed on Sunday");
        publish("captions", captions);
        // A changed caption is picked up within 20 seconds, so captions are fetched again while
        // playback runs, not only once.
        assertTrue(waitFor(() -> text("adver_msg_view").contains("Closed on Sunday"), 20000));
    }
}
