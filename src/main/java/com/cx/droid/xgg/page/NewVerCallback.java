/*
 * Single callback that HomeActivity invokes when a new-version broadcast arrives.
 */
package com.cx.droid.xgg.page;

/**
 * 新版本提示
 */
public interface NewVerCallback {

	void showNewIcon();
}
