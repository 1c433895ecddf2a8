/*
 * Main screen that shows either a login fragment or a menu fragment in the home_content container,
 * choosing between them on each resume by whether the app holds a token. Showing the menu starts
 * CheckAdverService, while showing the login screen or destroying the activity stops it. While the
 * screen is resumed it listens for login and new-version broadcasts, sending the first to the
 * login screen and the second to a registered NewVerCallback. Menu choices log out, show a
 * purchase notice or open SubstanceActivity, and two back presses within two seconds end the
 * process.
 */
package com.cx.droid.xgg.page;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.page.frag.HomeFragment;
import com.cx.droid.xgg.page.frag.LoginFragment;
import com.cx.droid.xgg.service.CheckAdverService;
import com.cx.droid.xgg.utils.AppLog;

import static com.cx.droid.xgg.config.Constants.BROADCAST_INTENT_LOGIN;
import static com.cx.droid.xgg.config.Constants.BROADCAST_INTENT_NEW_VER;
import static com.cx.droid.xgg.config.Constants.INTENT_KEY_INDEX;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_BUY;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_LOGOUT;

/**
 * 广告主页面
 */
public class HomeActivity extends FragmentActivity implements LoginCallback, MenuSelectCallback {

    private final String TAG = AppLog.getLogTag(this);
    private RelativeLayout mContentView;
    private Intent mServInt;
    /**
     * Recomputed from the token on every resume.
     */
    private boolean isLogin = false;
    private Resources mRes;
    /**
     * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;
    /**
     * May stay null, and showNewIcon then does nothing.
     */
    private NewVerCallback mCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mRes = getResources();
    }

    /**
     * Runs on each return to the screen, so the login state is read again and the fragment is
     * replaced every time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //注册广播
        registerReceiver(mReceiver, makeReceiverFilter());

        //初始化ui
        initViews();
    }

    private IntentFilter makeReceiverFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_INTENT_LOGIN);
        //更新
        intentFilter.addAction(BROADCAST_INTENT_NEW_VER);
        return intentFilter;
    }

    private void initViews() {
        AppLog.d(TAG, "init views.");
        mContentView = findViewById(R.id.home_content);
        // An empty token counts as logged out; getToken must not return null here, or equals
        // throws.
        isLogin = !XggApp.getApp().getToken().equals("");
        showMainView(isLogin);
    }

    /**
     * 显示主页面或登录页面
     *
     * @param isLogin 是否已登录
     */
    private void showMainView(boolean isLogin) {
        if (isLogin) {
            showMenuView();
        } else {
            showLoginView();
        }
    }

    /**
     * 显示登录
     */
    private void showLoginView() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        LoginFragment frag = new LoginFragment();
        frag.setLoginCallback(this);
        ft.replace(R.id.home_content, frag);
        // the login broadcast also comes while the advert screen covers this one
        ft.commitAllowingStateLoss();
        // The service is stopped only if this instance already built mServInt in showMenuView;
        // otherwise the field is still null.
        if (mServInt != null) {
            AppLog.d(TAG, "Stop adver servie.");
            stopService(mServInt);
        }
    }

    /**
     * 显示主页面
     */
    private void showMenuView() {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        HomeFragment frag = new HomeFragment();
        frag.setMenuSelectCallback(this);
        ft.replace(R.id.home_content, frag);
        ft.commit();

        // The intent is built once and then reused, and setPackage makes the action resolve only
        // within this app.
        if (null == mServInt) {
            mServInt = new Intent(CheckAdverService.ACTION);
            mServInt.setPackage(getPackageName());
        }
        // Starting a service that is already running only delivers another start request to it,
        // which happens on each resume that shows the menu.
        startService(mServInt);
    }

    /**
     * 显示是否有升级包
     */
    private void showNewIcon() {
        if (mCallback != null) {
            mCallback.showNewIcon();
        }
    }


    public void setNewVerCallback(NewVerCallback pCallback) {
        mCallback = pCallback;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // registered again on the next resume, which shows the login screen if the login ended
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // A fresh intent is built here so the service is stopped even when this instance never
        // showed the menu and mServInt is null.
        super.onDestroy();
        AppLog.d(TAG, "onDestory.");
        //stop service
        mServInt = new Intent(CheckAdverService.ACTION);
        mServInt.setPackage(getPackageName());
        stopService(mServInt);
    }

    /**
     * 广播接收
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_INTENT_LOGIN.equals(action)) {
                // The screen switches to the login view only while XggApp.isLoginPageOpen()
                // returns false; that flag is kept outside this class.
                if(!XggApp.getApp().isLoginPageOpen()){
                    showLoginView();
                }
            } else if (BROADCAST_INTENT_NEW_VER.equals(action)) {
                showNewIcon();
            }
        }
    };

    public void showLongToast(String pMsg) {
        Toast.makeText(this, pMsg, Toast.LENGTH_LONG).show();
    }

    public void showShortToast(String pMsg) {
        Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loginSuccessful() {
        showShortToast("Login Successful.");
        showMenuView();
    }

    @Override
    public void loginFailed(String errMsg) {
        // An empty message falls back to the network error text.
        if (!"".equals(errMsg)) {
            showShortToast(errMsg);
        } else {
            showShortToast(mRes.getString(R.string.network_error));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Requiring a repeat count of 0 ignores the auto-repeat events sent while the key is held
        // down.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            AppLog.d(TAG, "Click key back.");
            // For example, with exitTime at 0, a press at time t shows the prompt and stores t; a
            // press at t+1500 is within 2000 ms and exits, while a press at t+2500 shows the
            // prompt again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(
                        getApplicationContext(),
                        mRes.getString(R.string.exit_app),
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // finish closes the screen, and System.exit(0) then ends the process itself.
                System.exit(0);
            }
            // Returning true consumes the back key, so the default handler does not close the
            // activity on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMenuSelected(int pIndex) {
        AppLog.d(TAG, "menu " + pIndex + " was selected.");
        // Logout only shows the login screen, which stops the advert service; no logout request is
        // sent from here.
        if (pIndex == MENU_INDEX_LOGOUT) {
            //重新登录
            showLoginView();
        } else if (pIndex == MENU_INDEX_BUY) {
            //更新？购买
            showUpdateDialog(mRes);
        } else {
            // Any other index opens SubstanceActivity, passing the index as an extra and using a
            // custom page transition.
            Intent intent = new Intent(this, SubstanceActivity.class);
            intent.putExtra(INTENT_KEY_INDEX,pIndex);
            startActivity(intent);
            overridePendingTransition(R.anim.page_in, R.anim.page_out);
        }
    }

    /**
     * 显示更新提示
     * @param res 资源文件
     */
    private void showUpdateDialog(Resources res) {
        // The dialog only shows the purchase text, and its button just dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.msg_buy));
        builder.setPositiveButton(res.getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
