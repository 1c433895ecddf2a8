/*
 * Delivers a selected menu index, which HomeActivity maps to logout, purchase or a detail page.
 */
package com.cx.droid.xgg.page;

/**
 * 点击主页目录
 */
public interface MenuSelectCallback {

    void onMenuSelected(int index);
}
