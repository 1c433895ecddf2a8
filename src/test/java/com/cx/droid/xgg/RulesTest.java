/*
 * These tests check the rules behind ad sync and playback by calling private app methods through
 * Robolectric reflection on JSON built here. Publish objects are strings that Gson parses into a
 * PublishContent. The diff test seeds DBManager and then reads the broadcast that checkNewAdver
 * sends. Dates are set relative to today, so the same cases hold on any day they run.
 */
package com.cx.droid.xgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.cx.droid.xgg.db.DBManager;
import com.cx.droid.xgg.entity.Adver;
import com.cx.droid.xgg.entity.PublishContent;
import com.cx.droid.xgg.page.frag.AdverPlayFragment;
import com.cx.droid.xgg.service.CheckAdverService;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules that sync and playback rest on: the publish filter, the database diff and DBManager. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Gives the date offset days from today as yyyy-MM-dd, so day(-1) is yesterday and day(0) is
     * today. Calendar.add rolls over month and year ends.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** A publish object whose one element has the given id. */
    private static String obj(String id, String start, String end, String schedule, String cycle, String interval) {
        // Builds one "id":{...} entry whose single ad holds a single file with resourceId equal to
        // id, which is how playable names what survives. The cycle and interval values go in raw,
        // so callers pass null, a quoted string or an empty quoted string.
        return "\"" + id + "\":{\"releaseId\":\"" + id + "\",\"releaseStart\":\"" + start + "\",\"releaseEnd\":\"" + end
                + "\",\"releaseSchedule\":\"" + schedule + "\",\"releaseCycle\":" + cycle + ",\"releaseTimeInterval\":" + interval
                + ",\"adList\":[{\"fileList\":[{\"resourceId\":\"" + id + "\",\"resourceName\":\"n-" + id
                + "\",\"resourceUrl\":\"http://server.example:8080/ggx/files/" + id + ".png\",\"resourceType\":\"0\",\"switchTime\":\"5\"}]}]}";
    }

    /**
     * Joins the entries with commas into the contentlist object and adds code 2001, then lets Gson
     * fill PublishContent.
     */
    private static PublishContent content(String... objs) {
        return new Gson().fromJson("{\"code\":\"2001\",\"contentlist\":{" + String.join(",", objs) + "}}", PublishContent.class);
    }

    /**
     * Runs the private getAvailableAdvers on a new fragment and maps each kept Adver back to its
     * id through its first file.
     */
    private static List<String> playable(PublishContent content) {
        List<Adver> advers = ReflectionHelpers.callInstanceMethod(new AdverPlayFragment(), "getAvailableAdvers",
                ClassParameter.from(Map.class, content.getContentlist()));
        List<String> ids = new ArrayList<>();
        for (Adver a : advers) {
            ids.add(a.getFileList().get(0).getResourceId());
        }
        return ids;
    }

    @Test
    public void publishFilterKeepsObjectsValidNow() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 to 6. Adding 3 mod 7 can never
        // land back on today; for a Friday, today is 5 and otherDay is 1.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        int otherDay = (today + 3) % 7;
        String now = "\"00:00,23:59\"";
        // Picks an hour window in the other half of the day, so it never covers now. Before noon
        // it is 13:00 to 14:00, otherwise 01:00 to 02:00.
        String notNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? "\"13:00,14:00\"" : "\"01:00,02:00\"";
        // For everyDay, the trailing quote of notNow is stripped and a second all-day window is
        // added after a pipe, so one of its two windows covers now.
        PublishContent c = content(
                obj("allDay", day(-1), day(1), "0", "null", "null"),
                obj("today", day(0), day(0), "0", "\"\"", "\"\""),
                obj("ended", day(-9), day(-1), "0", "null", "null"),
                obj("future", day(1), day(9), "0", "null", "null"),
                obj("null", day(-1), day(1), "0", "null", "null"),
                obj("weekday", day(-1), day(1), "1", "\"" + otherDay + "," + today + "\"", now),
                obj("everyDay", day(-1), day(1), "1", "\"8\"", notNow.replaceFirst("\"$", "|00:00,23:59\"")),
                obj("otherDay", day(-1), day(1), "1", "\"" + otherDay + "\"", now),
                obj("outsideWindow", day(-1), day(1), "1", "\"8\"", notNow),
                obj("noCycle", day(-1), day(1), "1", "null", now),
                obj("noWindow", day(-1), day(1), "1", "\"8\"", "\"\""));
        // Only these four are kept. The ended and future objects fall outside their date range,
        // while otherDay, outsideWindow, noCycle and noWindow fail their schedule checks.
        assertEquals(List.of("allDay", "today", "weekday", "everyDay"), playable(c));
    }

    /**
     * Builds the id/name/url map that DBManager stores and that the download broadcast carries as
     * JSON.
     */
    private static Map<String, String> element(String id) {
        Map<String, String> e = new HashMap<>();
        e.put("id", id);
        e.put("name", "n-" + id);
        e.put("url", "http://server.example:8080/ggx/files/" + id + ".png");
        return e;
    }

    @Test
    public void syncDiffListsNewElementsToDownloadAndGoneOnesToDelete() {
        // The database is seeded and closed before the service runs, so checkNewAdver sees kept
        // and gone as already stored.
        DBManager db = new DBManager(XggApp.getApp());
        SQLiteDatabase sdb = db.openDB();
        db.addElement(sdb, element("kept"));
        db.addElement(sdb, element("gone"));
        db.closeDB();

        CheckAdverService service = Robolectric.buildService(CheckAdverService.class).create().get();
        // The fresh object's dates have already ended, yet it is still listed for download below,
        // so the diff takes no account of publish dates.
        PublishContent c = content(obj("kept", day(-1), day(1), "0", "null", "null"),
                obj("fresh", day(-9), day(-1), "0", "null", "null"));
        ReflectionHelpers.callInstanceMethod(service, "checkNewAdver", ClassParameter.from(Map.class, c.getContentlist()));

        List<Intent> sent = shadowOf(XggApp.getApp()).getBroadcastIntents();
        // The download list is expected in the last broadcast that the app sent.
        Intent dl = sent.get(sent.size() - 1);
        assertEquals("com.xgg.service.adver.download", dl.getAction());
        // "kept" has no file yet, so it is downloaded again; "fresh" is new; "gone" is no longer published
        assertEquals(new Gson().toJson(List.of(element("kept"), element("fresh"))), dl.getStringExtra("dl_files"));
        assertEquals(new Gson().toJson(List.of(element("gone"))), dl.getStringExtra("del_files"));
        sdb = db.openDB();
        // Straight after the diff only kept is stored: gone has been removed and fresh has not
        // been added.
        assertEquals(List.of(element("kept")), db.getElements(sdb));

        // nothing published deletes every stored element
        ReflectionHelpers.callInstanceMethod(service, "checkNewAdver", ClassParameter.from(Map.class, new HashMap<>()));
        // The database is opened again before counting what the empty publish left.
        sdb = db.openDB();
        assertEquals(0, db.getElementsCounts(sdb));
        db.closeDB();
    }

    @Test
    public void databaseUpdatesStoredElementsInPlace() {
        DBManager db = new DBManager(XggApp.getApp());
        SQLiteDatabase sdb = db.openDB();
        db.updateElements(sdb, element("a"));
        Map<String, String> renamed = element("a");
        renamed.put("name", "renamed");
        db.updateElements(sdb, renamed);
        db.updateElements(sdb, element("b"));
        assertEquals(List.of(renamed, element("b")), db.getElements(sdb));
        db.deleteElementById(sdb, "a");
        assertEquals(List.of(element("b")), db.getElements(sdb));
        db.closeDB();
    }
}
