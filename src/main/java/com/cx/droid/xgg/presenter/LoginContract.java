/*
 * Pairs the login view, which receives either the raw server response or a Volley error, with the
 * presenter that starts a login from a code and a device id.
 */
package com.cx.droid.xgg.presenter;

import com.android.volley.VolleyError;
import com.cx.droid.xgg.presenter.base.IBasePresenter;
import com.cx.droid.xgg.presenter.base.IBaseView;

public class LoginContract {
    public interface View extends IBaseView<Presenter>{
        public void loginSuccessful(String result);
        public void showError(VolleyError error);
    }
    public interface Presenter extends IBasePresenter{
        public void login(String code, String deviceId);
    }
}
