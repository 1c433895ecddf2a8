/*
 * Pairs the logout view, which receives the raw server response or a Volley error, with the
 * presenter that starts a logout from a user name and a token.
 */
package com.cx.droid.xgg.presenter;

import com.android.volley.VolleyError;
import com.cx.droid.xgg.presenter.base.IBasePresenter;
import com.cx.droid.xgg.presenter.base.IBaseView;

public class LogoutContract {
    public interface View extends IBaseView<LogoutContract.Presenter> {
        void delLoginInfo(String result);
        void showError(VolleyError error);
    }

    public interface Presenter extends IBasePresenter{
        void logout(String userName, String token);
    }
}
