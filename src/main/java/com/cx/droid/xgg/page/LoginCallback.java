/*
 * Reports a login outcome; HomeActivity implements it and shows the result as a toast.
 */
package com.cx.droid.xgg.page;

/**
 * 登录
 */
public interface LoginCallback {

	void loginSuccessful();

	void loginFailed(String errMsg);
}
