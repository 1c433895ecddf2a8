/*
 * Static logging wrappers that take a tag and a message: w and e pass both to android.util.Log
 * with APP_TAG put before the tag, while v, d and i write nothing.
 */
package com.cx.droid.xgg.utils;

import android.util.Log;

/**
 * Log方法再封装，便于以后灵活规范
 */
public class AppLog{
    private static String APP_TAG = "Xgg App --> ";

    public static String getLogTag(Object _obj) {
        return _obj.getClass().getSimpleName();
    }

    public static final void v(String tag, String message) {
    }

    public static final void d(String tag, String message) {
    }

    public static final void i(String tag, String message) {
    }

    public static final void w(String tag, String message) {

        Log.w(APP_TAG + tag, message);

    }

    public static final void e(String tag, String message) {

        Log.e(APP_TAG + tag, message);

    }
}
