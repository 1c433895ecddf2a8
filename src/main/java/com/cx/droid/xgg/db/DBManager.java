/*
 * Manages one SQLite table of elements, each with an id, a name and a content string, and converts
 * rows to and from maps with the keys "id", "name" and "url". Callers get a database from
 * openDB(), pass it to every query method and finish with closeDB(). updateElements() updates a
 * row when one with the same id exists and inserts otherwise, while addElement() always inserts.
 * element_id has no unique constraint, so a plain insert can create duplicate ids.
 */
package com.cx.droid.xgg.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cx.droid.xgg.utils.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "db_xgg";
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which drops every
     * stored element.
     */
    private static int DATABASE_VERSION = 1;
    private final String TAG = AppLog.getLogTag(this);

    private final String T_ELEMENT = "table_element";
    private final String COL_ELEMENT_ID = "element_id";
    private final String COL_ELEMENT_NAME = "element_name";
    private final String COL_ELEMENT_CONTENT = "element_content";

    /**
     * _id is the row key; element_id is ordinary text, and all three columns reject null, so a map
     * missing a key makes insert fail and return -1.
     */
    private final String SQL_CREATE_ELEMENT_TABLE = "create table " + T_ELEMENT + " (_id integer primary key autoincrement, "
            + COL_ELEMENT_ID + " text not null,"
            + COL_ELEMENT_NAME + " text not null,"
            + COL_ELEMENT_CONTENT + " text not null);";

    private final String SQL_DROP_ELEMENT_TABLE = "DROP TABLE IF EXISTS " + T_ELEMENT;

    public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DBManager(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ELEMENT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Drop first, then recreate through onCreate, so the upgrade never tries to create a table
        // that already exists.
        db.execSQL(SQL_DROP_ELEMENT_TABLE);
        onCreate(db);
    }

    public SQLiteDatabase openDB() {
        // The first call creates the file and table, or upgrades them, before returning.
        return getWritableDatabase();
    }

    public int getElementsCounts(SQLiteDatabase db) {
        // Counts by loading every row; an empty table returns 0.
        Cursor cursor = db.rawQuery("SELECT * FROM " + T_ELEMENT, new String[]{});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void closeDB() {
        close();
    }

    public void deleteElement(SQLiteDatabase db, Map<String, String> element) {
        // Matches on the map's "id" entry; when no row matches, nothing is deleted.
        db.delete(T_ELEMENT, COL_ELEMENT_ID + "=?", new String[]{element.get("id")});
    }

    public void deleteElementById(SQLiteDatabase db, String id) {
        db.delete(T_ELEMENT, COL_ELEMENT_ID + "=?", new String[]{id});
    }

    public void deleteAllElements(SQLiteDatabase db) {
        // A null where clause deletes every row.
        db.delete(T_ELEMENT, null, null);
    }

    public boolean hasElement(SQLiteDatabase db, String id) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + T_ELEMENT + " WHERE " + COL_ELEMENT_ID + "=?", new String[]{id});
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Returns an empty list, never null, when the table has no rows.
     */
    public List<Map<String, String>> getElements(SQLiteDatabase db) {
        List<Map<String, String>> elements = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + T_ELEMENT, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Map<String, String> element = new HashMap<>();
                element.put("id", cursor.getString(cursor.getColumnIndex(COL_ELEMENT_ID)));
                element.put("name", cursor.getString(cursor.getColumnIndex(COL_ELEMENT_NAME)));
                // The content column is exposed under the map key "url", the same key that
                // updateElements and addElement read.
                element.put("url", cursor.getString(cursor.getColumnIndex(COL_ELEMENT_CONTENT)));
                elements.add(element);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return elements;
    }

    public void updateElements(SQLiteDatabase db, Map<String, String> element) {
        ContentValues cv = new ContentValues();
        cv.put(COL_ELEMENT_ID, element.get("id"));
        cv.put(COL_ELEMENT_NAME, element.get("name"));
        cv.put(COL_ELEMENT_CONTENT, element.get("url"));
        // The check and the write run as two statements; when several rows share the id, update
        // changes all of them.
        if (hasElement(db, element.get("id"))) {
            AppLog.d(TAG, "update element");
            db.update(T_ELEMENT, cv, COL_ELEMENT_ID + "=?", new String[]{element.get("id")});
        } else {
            AppLog.d(TAG, "add element");
            db.insert(T_ELEMENT, null, cv);
        }
    }

    /**
     * Inserts without checking hasElement, so calling it twice with the same id leaves two rows.
     */
    public void addElement(SQLiteDatabase db, Map<String, String> element) {
        ContentValues cv = new ContentValues();
        cv.put(COL_ELEMENT_ID, element.get("id"));
        cv.put(COL_ELEMENT_NAME, element.get("name"));
        cv.put(COL_ELEMENT_CONTENT, element.get("url"));
        db.insert(T_ELEMENT, null, cv);
    }

}
