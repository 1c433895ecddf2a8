/*
 * Home menu screen. It shows the stored login name and gives the three menu tiles a scale
 * animation when they gain or lose focus. Tile and button clicks go to the MenuSelectCallback as
 * menu index constants, and logout goes through LogoutPresenter, which answers on delLoginInfo or
 * showError. The fragment registers itself with HomeActivity as the new-version callback, so the
 * activity can refresh the "new" badge through showNewIcon. setMenuSelectCallback must be called
 * before any click or logout reply, because those paths use mCallback without a null check.
 */
package com.cx.droid.xgg.page.frag;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.entity.ResponseStatus;
import com.cx.droid.xgg.page.HomeActivity;
import com.cx.droid.xgg.page.MenuSelectCallback;
import com.cx.droid.xgg.page.NewVerCallback;
import com.cx.droid.xgg.presenter.LogoutContract;
import com.cx.droid.xgg.presenter.LogoutPresenter;
import com.cx.droid.xgg.utils.AppLog;
import com.google.gson.Gson;

import static com.cx.droid.xgg.config.Constants.MENU_INDEX_ABOUT;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_ADVER;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_BUY;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_LOGOUT;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_SETTING;

public class HomeFragment extends Fragment implements LogoutContract.View, NewVerCallback {
    private final String TAG = AppLog.getLogTag(this);

    private HomeActivity mAct;
    private Context mCtx;
    private View mRootView;

    /**
     * The presenter is built at field initialisation with this fragment as its view, so it exists
     * before onCreate, and each logout result comes back on delLoginInfo or showError.
     */
    private LogoutPresenter mPresenter = new LogoutPresenter(this);
    private MenuSelectCallback mCallback;

    private Button mBtnBuy;
    private Button mBtnLogout;
    private TextView mName;
    private RelativeLayout menuUpdate;
    private ImageView mImgNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate.");
        // The host must be a HomeActivity; any other activity makes this cast throw
        // ClassCastException.
        mAct = (HomeActivity) getActivity();
        mCtx = mAct.getBaseContext();
        // From here on the activity may call showNewIcon, which finds the badge view itself if
        // initViews has not assigned it yet.
        mAct.setNewVerCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView.");
        mRootView = inflater.inflate(R.layout.frag_home, container, false);
        mRootView.setBackgroundColor(getResources().getColor(R.color.bg_main));
        initViews();
        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initViews() {
        mName = mRootView.findViewById(R.id.tv_user_id);
        // The name is read once, when the view is built, and is refreshed only when the view is
        // inflated again.
        mName.setText(XggApp.getApp().getLoginName());
        RelativeLayout menuAdver = mRootView.findViewById(R.id.ly_adver);
        menuAdver.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The ad tile scales unevenly: a 1000px by 400px tile grows to 1010px by 420px
                // when focused.
                setViewAnimator(view, hasFocus, 1.01f, 1.05f);
            }
        });
        menuAdver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "Adver button was clicked.");
                mCallback.onMenuSelected(MENU_INDEX_ADVER);
            }
        });

        RelativeLayout menuSetting = mRootView.findViewById(R.id.ly_setting);
        menuSetting.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The settings and about tiles both scale by 5% on each axis.
                setViewAnimator(view, hasFocus, 1.05f, 1.05f);
            }
        });
        menuSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "Setting button was clicked.");
                mCallback.onMenuSelected(MENU_INDEX_SETTING);
            }
        });

        RelativeLayout menuAbout = mRootView.findViewById(R.id.ly_about);
        menuAbout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setViewAnimator(view, hasFocus, 1.05f, 1.05f);
            }
        });
        menuAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "About button was clicked.");
                mCallback.onMenuSelected(MENU_INDEX_ABOUT);
            }
        });

        mBtnBuy = mRootView.findViewById(R.id.btn_buy);
        mBtnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "Buy button was clicked.");
                mCallback.onMenuSelected(MENU_INDEX_BUY);
            }
        });
        mBtnLogout = mRootView.findViewById(R.id.btn_logout);
        mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "Logout button was clicked.");
                // Logout does not leave the screen here; it waits for the presenter's reply in
                // delLoginInfo.
                doLogout();
            }
        });
        mImgNew = mRootView.findViewById(R.id.img_new);
        // The badge state is applied as soon as the views exist, so the first frame already
        // reflects the app's new-version flag.
        showNewIcon();
    }

    /**
     * logout
     */
    private void doLogout() {
        // The login name and token are read from the application object at click time, and the
        // request completes asynchronously.
        mPresenter.logout(XggApp.getApp().getLoginName(), XggApp.getApp().getToken());
    }

    public void setMenuSelectCallback(MenuSelectCallback callback) {
        this.mCallback = callback;
    }

    /**
     * On focus gain each axis animates from 1 to its target value; on focus loss it animates from
     * the target back to 1. Each animation starts from these fixed values, not from the view's
     * current scale, so a focus change in the middle of an animation makes the view jump to the
     * start value.
     */
    private void setViewAnimator(View view, boolean focus, float scaleXValue, float scaleYValue){
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleX;
        ObjectAnimator scaleY;
        if(focus){
            scaleX = ObjectAnimator.ofFloat(view,"scaleX", 1f, scaleXValue);
            scaleY = ObjectAnimator.ofFloat(view,"scaleY",1f, scaleYValue);
        }else {
            scaleX = ObjectAnimator.ofFloat(view,"scaleX",scaleXValue,1f);
            scaleY = ObjectAnimator.ofFloat(view,"scaleY",scaleYValue,1f);
        }
        animatorSet.setDuration(300L);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // play().with() runs the X and Y animators at the same time, so the tile grows on both
        // axes together over the 300 ms.
        animatorSet.play(scaleX).with(scaleY);
        animatorSet.start();
    }

    @Override
    public void delLoginInfo(String response) {
        ResponseStatus resp = new Gson().fromJson(response, ResponseStatus.class);
        AppLog.d(TAG, "logout: " + resp.getCode());
        // Codes 2001, 2005 and 2006 all clear the stored login info and report MENU_INDEX_LOGOUT.
        // Any other code, including a null code (the equals call returns false), shows a toast and
        // keeps the user logged in.
        if("2001".equals(resp.getCode())) {
            XggApp.getApp().removeLoginInfo();
            mCallback.onMenuSelected(MENU_INDEX_LOGOUT);
        } else if("2005".equals(resp.getCode()) ||
                "2006".equals(resp.getCode())) {
            XggApp.getApp().removeLoginInfo();
            mCallback.onMenuSelected(MENU_INDEX_LOGOUT);
        } else {
            mAct.showShortToast("Logout failed.");
        }

    }

    @Override
    public void showError(VolleyError error) {
        // A Volley failure shows the same toast as a rejected code and leaves the login info in
        // place.
        mAct.showShortToast("Logout failed.");
    }

    @Override
    public void showNewIcon() {
        if(mImgNew == null) {
            mImgNew = mRootView.findViewById(R.id.img_new);
        }
        // INVISIBLE keeps the badge's layout space, so the neighbouring views do not shift when
        // the flag changes.
        mImgNew.setVisibility(XggApp.getApp().hasNewVer() ? View.VISIBLE : View.INVISIBLE);
    }
}
