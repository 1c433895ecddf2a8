/*
 * Login screen shown in HomeActivity. The user types a code, and submit sends it with the device
 * UUID to LoginPresenter. The JSON reply is parsed into LoginResponseStatus: code 2001 saves the
 * login name and token in the application and calls loginSuccessful on the callback, and any other
 * code calls loginFailed with the server message. The application's login-page-open flag is true
 * from onCreate until onDestroy. setLoginCallback must be called before a reply arrives, because
 * mCallback is used without a null check.
 */
package com.cx.droid.xgg.page.frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.entity.LoginResponseStatus;
import com.cx.droid.xgg.page.HomeActivity;
import com.cx.droid.xgg.page.LoginCallback;
import com.cx.droid.xgg.presenter.LoginContract;
import com.cx.droid.xgg.presenter.LoginPresenter;
import com.cx.droid.xgg.utils.AppLog;
import com.google.gson.Gson;

/**
 * 登录界面
 */
public class LoginFragment extends Fragment implements LoginContract.View {

    private final String TAG = AppLog.getLogTag(this);
    private HomeActivity mAct;
    private View mRootView;
    /**
     * Built at field initialisation with this fragment as its view, so each reply comes back on
     * loginSuccessful or showError.
     */
    private LoginPresenter mPresenter = new LoginPresenter(this);
    private LoginCallback mCallback;

    private EditText mEdtCode;
    private Button mBtnSubmit;
    private ImageView mImgQrCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate.");
        mAct = (HomeActivity)getActivity();

        // Reset to false in onDestroy, so the flag covers the whole life of this fragment
        // instance.
        XggApp.getApp().setLoginPageOpen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView.");
        mRootView = inflater.inflate(R.layout.frag_show_login, container, false);

        initViews();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.d(TAG, "onResume.");
        // Focus is moved to the code field on every resume, so typed input lands there without the
        // user selecting it.
        mEdtCode.requestFocus();
    }

    private void initViews() {
        initLoginView();
        initQrCode();
    }

    /**
     * Initialize login view
     */
    private void initLoginView() {
        mEdtCode = mRootView.findViewById(R.id.edt_login_code);
        // Focus is cleared while building the view; onResume then puts it back on the code field.
        mEdtCode.clearFocus();
        mBtnSubmit = mRootView.findViewById(R.id.btn_login_submit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "code submitted.");
                // The text is sent as typed, with no trimming or empty check, so an empty field
                // still triggers a request.
                mPresenter.login(mEdtCode.getText().toString(), XggApp.getApp().getDeviceUuid());
            }
        });
        mBtnSubmit.clearFocus();
    }

    /**
     * Initialize qr code image
     */
    private void initQrCode() {
    }

    public void setLoginCallback(LoginCallback callback) {
        this.mCallback = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppLog.d(TAG, "onAttach.");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.d(TAG, "onDetach.");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.d(TAG, "onPause.");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.d(TAG, "onDestroyView.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy.");

        XggApp.getApp().setLoginPageOpen(false);
    }

    @Override
    public void loginSuccessful(String auth) {
        LoginResponseStatus resp = new Gson().fromJson(auth, LoginResponseStatus.class);
        // Any code other than 2001, including a null code, takes the failure path.
        if("2001".equals(resp.getCode())) {
            AppLog.d(TAG, "Device binding passed, save login info.");
            // The name and token saved here are the values HomeFragment later reads for display
            // and for logout.
            XggApp.getApp().saveLoginInfo(resp.getLoginName(), resp.getToken());
            mCallback.loginSuccessful();
        } else {
            AppLog.d(TAG, "Login failed: " + resp.getCode());
            mCallback.loginFailed(resp.getMsg());
        }
    }

    @Override
    public void showError(VolleyError error) {
        // A network error passes an empty message, while a server rejection passes the response's
        // msg.
        mCallback.loginFailed("");
    }
}
