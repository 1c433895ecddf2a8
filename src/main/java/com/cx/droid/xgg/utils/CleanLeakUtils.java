/*
 * Clears InputMethodManager's references to views that belong to a given context. It reads three
 * private fields by reflection and sets to null each one whose view was created by that context.
 */
package com.cx.droid.xgg.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * InputMethodManager会持有已销毁页面的View，这里把这些引用清掉
 */
public class CleanLeakUtils {

    public static void fixInputMethodManagerLeak(Context destContext) {
        if (destContext == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Each field is handled in its own try, so one field that is missing or can't be read does
        // not stop the others.
        for (String name : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field f = InputMethodManager.class.getDeclaredField(name);
                f.setAccessible(true);
                Object view = f.get(imm);
                // Only views created by destContext are cleared; a view that belongs to another
                // screen that is still alive keeps its reference.
                if (view instanceof View && ((View) view).getContext() == destContext) {
                    f.set(imm, null);
                }
            } catch (Throwable t) {
                // field not present on this Android version
            }
        }
    }
}
