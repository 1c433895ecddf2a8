/*
 * Runs a full-screen advertising slideshow inside a fragment, with a scrolling text caption below
 * it. The published schedule is stored as JSON in the app object. It is filtered by date range,
 * weekday and time-of-day windows into a flat list of media files. A java.util.Timer then posts
 * ticks to a Handler, which advances a page index and swaps the shown view with slide animations.
 * Pictures stay for their own switch time, videos advance when the player reports its panel
 * closed, and a default image is shown before the list is reloaded each cycle. A background thread
 * polls the server every 10 seconds for captions and feeds valid ones to the marquee.
 */
package com.cx.droid.xgg.page.frag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.entity.Adver;
import com.cx.droid.xgg.entity.AdverElement;
import com.cx.droid.xgg.entity.Caption;
import com.cx.droid.xgg.entity.MsgContent;
import com.cx.droid.xgg.entity.PublishContent;
import com.cx.droid.xgg.entity.PublishObj;
import com.cx.droid.xgg.model.WsDataManager;
import com.cx.droid.xgg.page.AdverPlayCallback;
import com.cx.droid.xgg.utils.AppLog;
import com.cx.droid.xgg.utils.DownloadUtil;
import com.cx.droid.xgg.utils.Utils;
import com.cx.droid.xgg.view.XGGPlayer;
import com.dalong.marqueeview.MarqueeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_DEVICE;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_TOKEN;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_USER;

public class AdverPlayFragment extends Fragment {
    private final String TAG = AppLog.getLogTag(this);
    private AdverPlayCallback mCallback;

    private View mRootView;
    private Context mCtx;
    private RelativeLayout adverContainer;

    /**
     * Position in the play cycle: 0 and size+1 stand for the default image, and 1..size for
     * mAdverElements[index-1]. Only the Handler's tick changes it.
     */
    private int mCurrentPageIndex = 0;

    // play advers----------
    private Animation mAdverOutAnim; // 广告移出动画
    private Animation mAdverInAnim; // 广告移入动画
    private View mCurrentView; // the view which show now

    /**
     * Replaced with a new Timer each time a tick is rescheduled, because a cancelled Timer accepts
     * no more tasks.
     */
    private Timer mTimer = new Timer();

    /**
     * Written in lifecycle methods on the main thread and read by CheckMsgThread; volatile, so the
     * loop sees the change without locking.
     */
    private volatile boolean stopThread = false;
    private CheckMsgThread mCheckMsgThread;
    /**
     * Flattened file list from every eligible Adver. initAdverInfos rebuilds it in place on each
     * reload, and the Handler compares the page index against its size.
     */
    private List<AdverElement> mAdverElements = new ArrayList();

    /**
     * Set when the marquee starts scrolling and cleared by its roll-over listener. While it is
     * true the polling thread fetches no captions, so running text is not replaced mid-scroll.
     */
    private boolean isMsgShowing = false;

    private MarqueeView mMarqueeView;

    /**
     * JSON array of string maps naming files to delete. It is set from outside through setDelFile,
     * then consumed and cleared on the next initAdverInfos.
     */
    private String mStrDelFiles = "";

    /**
     * This first task only gives cancel() a non-null target. Every schedule call first replaces it
     * with a fresh task, because a TimerTask can be scheduled only once.
     */
    private TimerTask mScrollTask = new TimerTask() {
        public void run() {
            AppLog.d("timer short schedule: ", "run.......");
            mHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * creates the fragment. All view changes go through it; the Timer thread only posts message 0.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {// handle message
            AppLog.d(TAG, "Message is: " + msg);
            switch (msg.what) {
                case 0:
                    /**
                     * 执行滚动
                     */
                    AppLog.d(TAG, "do scroll  mCurrentPageIndex: " + mCurrentPageIndex);
                    mCurrentPageIndex++;
                    showNextAdver();
                    AppLog.d(TAG, "mHandler -- mCurrentPageIndex: " + mCurrentPageIndex + "  mAdverElements.size(): "
                            + mAdverElements.size());
                    // With 3 elements, ticks move the index to 1, 2 and 3 (elements 0 to 2), then
                    // to 4 = size+1, which shows the default image; the index then resets to 0 and
                    // the list reloads. With no elements, every tick resets and reloads, so the
                    // list is re-read every 5 s.
                    if (mAdverElements.size() == 0
                            || mCurrentPageIndex == (mAdverElements.size() + 1)) {
                        mCurrentPageIndex = 0;

                        prepareAdvers();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate.");
        mCtx = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView.");
        mRootView = inflater.inflate(R.layout.frag_show_advers, container, false);

        initViews();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.d(TAG, "onResume.");
        // play default adver; after a pause the view shown stays the current one
        if (null == mCurrentView) {
            mCurrentView=showDefaultAdver();
        }
    }

    public void initViews() {
        AppLog.d(TAG, "start advers...");
        adverContainer = mRootView.findViewById(R.id.view_adver_container);

        adverContainer.setBackground(getResources().getDrawable(R.drawable.adver_d));

        // Loading the list here also schedules the first tick 5 s later.
        prepareAdvers();

        initMsgView();

        // a view made again goes on with the thread that still runs, else starts a new one
        stopThread = false;
        if (null == mCheckMsgThread || !mCheckMsgThread.isAlive()) {
            AppLog.d(TAG,
                    "mCheckMsgThread == null: " + (mCheckMsgThread == null));
            mCheckMsgThread = new CheckMsgThread();
            mCheckMsgThread.start();
        }
    }

    private void prepareAdvers() {
        AppLog.d(TAG, "prepare advers.");
        // An empty string means no published content. The list then stays empty, but
        // initAdverInfos still runs, so the timer is armed and the default image keeps cycling.
        String strAdvers = XggApp.getApp().getAdvers();
        AppLog.d(TAG, "strAdvers: " + strAdvers);
        List<Adver> advers = new ArrayList<>();
        if (!"".equals(strAdvers)) {
            Gson gson = new Gson();
            PublishContent adverContent = gson.fromJson(strAdvers,
                    PublishContent.class);

            AppLog.d(TAG, "content count: " + adverContent.getContentlist().size());

            advers = getAvailableAdvers(adverContent.getContentlist());
        }

        // Any non-null list, even an empty one, rebuilds the element list and restarts the timer.
        if (advers != null && advers.size() >= 0) {
            initAdverInfos(advers);
        }
    }

    private void initMsgView(){
        mMarqueeView = mRootView.findViewById(R.id.adver_msg_view);
        mMarqueeView.setFocusable(true);
        mMarqueeView.requestFocus();
    }

    //筛选出可播放的素材
    private List<Adver> getAvailableAdvers(Map<String, PublishObj> content) {
        // Returns the Advers of every entry whose release window contains today. If its schedule
        // is not "0", it also needs a weekday match and a time-window match, and its whole ad list
        // is appended.
        AppLog.d(TAG, "get available advers. content length: " + content.size());
        AppLog.d(TAG, "content : " + new Gson().toJson(content));
        List<Adver> advers = new ArrayList<>();

        Collection<PublishObj> values = content.values();
        Iterator<PublishObj> iterator = values.iterator();
        while (iterator.hasNext()) {
            PublishObj pObj = iterator.next();
            AppLog.d(TAG, "content is null: " + (pObj==null));
            // Entries whose release id is the literal text "null" are skipped outright.
            if ("null".equals(pObj.getReleaseId())) {
                continue;
            }

            /*
             * 发布周期
               0 1 2 3 4 5 6 连续 8
             */
            String startTime = pObj.getReleaseStart() + " 00:00:00";
            // The release window spans whole days: the start date gets midnight appended and the
            // end date the last second of its day, matching the yyyy-MM-dd HH:mm:ss pattern that
            // isEarlier parses.
            String endTime = pObj.getReleaseEnd() + " 23:59:59";

            AppLog.d(TAG, "startTime: " + startTime + "  endTime: "
                    + endTime);
            boolean isDateOK = false;
            boolean isTimeOK = false;
            AppLog.d(TAG, "isEarlier(endTime): " + isEarlier(endTime) +
                    "isEarlier(startTime):  " + isEarlier(startTime));

            // Eligible only when now is at or after the start and strictly before the end.
            // isEarlier returns false on a parse error, so an unparseable end passes this test
            // while an unparseable start fails it.
            if (!isEarlier(endTime) && isEarlier(startTime)) {
                // Schedule "0" means no weekday or time filter; any other value needs both checks
                // below to pass.
                if ("0".equals(pObj.getReleaseSchedule())) {
                    isDateOK = true;
                    isTimeOK = true;
                } else { //周期和时段筛选
                    //循环周期
                    String rCycle = pObj.getReleaseCycle();
                    // A missing cycle, whether null, the text "null" or empty, makes the entry
                    // ineligible.
                    if(rCycle==null || "null".equals(rCycle) || "".equals(rCycle)){
                        isDateOK =false;
                    }else{
                        // The cycle is a comma list of weekday numbers as getWeek returns them (0
                        // Sunday to 6 Saturday), and "8" matches any day. For example, "1,3,5"
                        // passes on Wednesday, where getWeek returns 3. Every entry must be
                        // numeric, since parseInt runs before the "8" test.
                        String[] week = pObj.getReleaseCycle().split(",");
                        for (String w : week) {
                            if (getWeek() == Integer.parseInt(w) || "8".equals(w)) {
                                isDateOK = true;
                                break;
                            }
                        }
                    }

                    //当日播出时间段
                    String timeInterval = pObj.getReleaseTimeInterval();
                    if(timeInterval==null || "null".equals(timeInterval) || "".equals(timeInterval)){
                        isTimeOK =false;
                    }else{
                        // Windows are separated by "|" and each holds "start,end" in HH:mm. The
                        // loop stops at the first one that contains the current minute. For
                        // "08:00,12:00|14:00,18:00" at 15:30 the first group fails and the second
                        // passes.
                        String[] playTimes = timeInterval.split("\\|");
                        AppLog.d(TAG,
                                "playTimes len: " + playTimes.length);
                        AppLog.d(TAG, "playTimes  " + playTimes[0]);
                        for (int i = 0; i < playTimes.length; i++) {
                            String[] timeGroup = playTimes[i].split(",");
                            AppLog.d(TAG,
                                    "playTimes[" + i + "]: " + playTimes[i]);
                            // The assignment keeps each window's result in isTimeOK, so after the
                            // loop it is true only if some window matched.
                            if (isTimeOK = isTimeOK(timeGroup[0], timeGroup[1])) {
                                break;
                            }
                        }
                    }
                }
            }
            AppLog.d(TAG, "isDateOK " + isDateOK +
                    "&& isTimeOK " + isTimeOK);
            // Both flags start false, so an entry outside its date range adds nothing. A passing
            // entry adds all its Advers in list order.
            if (isDateOK && isTimeOK) {
                //获取发布对象对应的广告列表
                List<Adver> ads = pObj.getAdList();
                AppLog.d(TAG, "ads: " + ads.size());
                for (Adver ad : ads) {
                    advers.add(ad);
                }
            }
        }
        return advers;
    }

    /**
     * 判断日期是否在当前时间之前(或者就是当前时间)
     * true: date 在当前时间之前
     */
    private boolean isEarlier(String date) {
        // Now is formatted and parsed back, so it is cut to whole seconds like the input. Equal
        // values count as earlier, so a start equal to the current second already qualifies.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dtNow = null;
        Date dt2 = null;
        try {
            dtNow = df.parse(df.format(new Date()));
            dt2 = df.parse(date);

            if (dtNow.getTime() >= dt2.getTime()) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            AppLog.d(TAG, "date formate exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * 判断是否在时间段之内
     */
    private boolean isTimeOK(String timeStart, String timeEnd) {
        AppLog.d(TAG, "is time ok.");
        // Both bounds and the current time are parsed with HH:mm alone. All three land on the same
        // reference day at minute precision, so only clock time is compared.
        DateFormat df = new SimpleDateFormat("HH:mm");
        Date dts = null;
        Date dte = null;
        Date dtNow = null;
        try {
            dts = df.parse(timeStart);
            dte = df.parse(timeEnd);
            dtNow = df.parse(df.format(new Date()));

            // Both ends are inclusive: with 08:00,12:00, both 08:00 and 12:00 match and 12:01 does
            // not. The range part needs start before end, so a window that wraps past midnight
            // matches only at its two end minutes.
            if ((dtNow.getTime() > dts.getTime()
                    && dtNow.getTime() < dte.getTime()) || dtNow.getTime() == dts.getTime()
                    || dtNow.getTime() == dte.getTime()) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            AppLog.d(TAG, "time formate exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * 返回当前日期对应的星期数
     * 0表示是周日, 周一~周六为1~6，返回值范围是0~6
     */
    private int getWeek() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to
        // 6, the numbering used in release cycles.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;

        return w;
    }

    private void initAdverInfos(List<Adver> advers) {
        AppLog.d(TAG, "init adver items.");
        AppLog.d(TAG, "advers count: " + advers.size());

        // Clearing first makes each reload replace the previous list rather than add to it. Two
        // Advers with 2 and 3 files give 5 pages.
        mAdverElements.clear();
        for (Adver a : advers) {
            List<AdverElement> elements = a.getFileList();
            AppLog.d(TAG, "elements count: " + elements.size());
            for (AdverElement ae : elements) {
                mAdverElements.add(ae);
            }
        }

        // Any pending tick is cancelled before a fresh Timer and task are made, so a reload
        // restarts the countdown instead of adding a second one.
        if (null != mTimer)
            mTimer.cancel();

        if (null != mScrollTask)
            mScrollTask.cancel();

        mTimer = new Timer();
        mScrollTask = new TimerTask() {
            public void run() {
                Log.d("timer short schedule: ", "run.......");
                mHandler.sendEmptyMessage(0);
            }
        };
        // After a reload the next tick comes 5 s later, whatever view is showing.
        mTimer.schedule(mScrollTask, 5 * 1000);

        // Deletion happens here, after mAdverElements has been rebuilt from the new list. Clearing
        // the string keeps later reloads from deleting the same files again.
        if(mStrDelFiles!= null && !"".equals(mStrDelFiles)){
            AppLog.d(TAG, "mStrDelFiles: "+mStrDelFiles);
            Gson gson = new Gson();
            List<Map<String,String>> elements2Del = gson.fromJson(mStrDelFiles, new TypeToken<List<Map<String,String>>>() {}.getType());
            AppLog.d(TAG, "elements2Del is null: " + (elements2Del==null));
            AppLog.d(TAG, "delete no use files. "+elements2Del.size()+"files");
            DownloadUtil.get().deleteNoUseFiles(elements2Del);
            mStrDelFiles="";
        }
    }

    /**
     * 播放之后的广告
     */
    private void showNextAdver() {
        AppLog.d(TAG, "Play next.");

        // Pending ticks are dropped and a fresh task is prepared. Each branch below schedules it
        // at most once, since a TimerTask cannot be scheduled twice; a video schedules nothing.
        mTimer.cancel();

        mScrollTask.cancel();
        mTimer = new Timer();
        mScrollTask = new TimerTask() {
            public void run() {
                Log.d("timer short schedule: ", "run.......");
                mHandler.sendEmptyMessage(0);
            }
        };

        View nextView = null;

        //播放动画
        mAdverOutAnim = AnimationUtils.loadAnimation(mCtx, R.anim.adver_out_left);
        // mCurrentView must already be non-null here; onResume is where it is first set.
        mCurrentView.startAnimation(mAdverOutAnim);

        AppLog.d(TAG, "mCurrentPageIndex : " + mCurrentPageIndex);

        if (mAdverElements.size() == 0) {
            nextView = showDefaultAdver();
            nextView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mTimer.schedule(mScrollTask, 5 * 1000);
        } else if (mCurrentPageIndex == 0) {
            nextView = showDefaultAdver();
            nextView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            //播放默认图片之后，五秒后开始播放广告
            mTimer.schedule(mScrollTask, 5 * 1000);
        } else if (mCurrentPageIndex == mAdverElements.size()+1) {
            nextView = showDefaultAdver();
            nextView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Pages 1..size map to elements 0..size-1. An element plays only if its file is
            // already downloaded; otherwise nextView stays null and the fallback below applies.
            AdverElement ae=mAdverElements.get(mCurrentPageIndex-1);
            if (ae!= null && DownloadUtil.get().hasFile(ae.getResourceUrl())) {
                String url = DownloadUtil.get().getFilePath()
                        + DownloadUtil.get().getNameFromUrl(ae.getResourceUrl());

                //视频播放
                if (ae.getResourceType().equals("1")) {
                    // Resource type "1" is video, anything else a picture. A video schedules no
                    // tick; the player's panel-closed callback posts message 0 instead.
                    nextView = showVideoAdver(url);
                    nextView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    //图片播放
                } else {
                    // Pictures stay for switchTime seconds, so a switch time of "8" schedules the
                    // tick 8000 ms later. The value must be an integer string.
                    nextView = showPicAdver(url);
                    nextView.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    //如果有多张需要定时间隔播放就加此
                    mTimer.schedule(mScrollTask, Integer.parseInt(ae.getSwitchTime()) * 1000);
                }

            }
        }

        // 素材文件不存在时显示默认广告
        if (nextView == null) {
            // Covers a missing download or a null element: the default image shows and the cycle
            // goes on 5 s later.
            nextView = showDefaultAdver();
            nextView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mTimer.schedule(mScrollTask, 5 * 1000);
        }

        nextView.setBackgroundColor(mCtx.getResources().getColor(R.color.bg_video));
        // The new view is added while the old one is still attached, so both are on screen during
        // the slide.
        adverContainer.addView(nextView);

        mAdverInAnim = AnimationUtils.loadAnimation(mCtx, R.anim.adver_in_right);
        nextView.startAnimation(mAdverInAnim);

        final View newView = nextView;

        // 动画切换
        mAdverInAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The old view is removed and mCurrentView replaced only when the slide-in ends,
                // so the next tick animates out the view now on screen. A video player gets
                // initViews only at this point.
                AppLog.d(TAG, "onAnimationEnd");
                adverContainer.removeView(mCurrentView);
                mCurrentView = newView;

                if (mCurrentView instanceof XGGPlayer) {
                    AppLog.d(TAG, " is video player.");
                    XGGPlayer  player = (XGGPlayer) mCurrentView;
                    player.initViews();
                }
            }
        });
    }

    private ImageView showDefaultAdver() {
        // Builds a new view on each call, so every default page is a separate view added to the
        // container.
        ImageView imgDft = new ImageView(mCtx);
        imgDft.setBackgroundColor(Color.WHITE);
        imgDft.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgDft.setImageDrawable(mCtx.getResources()
                .getDrawable(R.drawable.adver_d));

        return imgDft;
    }

    private ImageView showPicAdver(String url) {
        ImageView imgAdver = new ImageView(mCtx);
        imgAdver.setBackgroundColor(Color.WHITE);
        // Glide loads the local file path asynchronously and center-crops it as a bitmap; the view
        // is returned before the image arrives.
        Glide.with(mCtx)
                .load(url)
                .asBitmap()
                .centerCrop()
                .into(imgAdver);

        return imgAdver;
    }

    private XGGPlayer showVideoAdver(String url) {
        AppLog.d(TAG, "url: " + url);
        // The player is built on the application context and sized to the full screen width and
        // height of the hosting activity.
        XGGPlayer player = new XGGPlayer(mCtx.getApplicationContext());

        // set url
        player.setUrl(url);

        // set screen size
        AppLog.d(TAG, "getActivity() is null: " + (getActivity() == null));
        player.setScreenSize(Utils.getScreenWidth(getActivity()),
                Utils.getScreenHeight(getActivity()));

        // This listener is how a video page ends: it posts the same message 0 that the timer does.
        player.setOnMediaPanelClosedListener(new XGGPlayer.OnMediaPanelClosedListener() {
            @Override
            public void onMediaPanelClosed() {
                mHandler.sendEmptyMessage(0);
            }
        });
        return player;
    }

    /**
     * 获取Caption信息
     */
    private void getCaptionInfo() {
        // Called from CheckMsgThread. The request carries login name, token and device id under
        // the keys that WsDataManager defines.
        Map<String, Object> params = new HashMap<>();

        Gson gson = new Gson();
        params.put(KEY_PARAM_USER, XggApp.getApp().getLoginName());
        params.put(KEY_PARAM_TOKEN, XggApp.getApp().getToken());
        params.put(KEY_PARAM_DEVICE, XggApp.getApp().getDeviceUuid());

        AppLog.d(TAG, "params: loginName=" + XggApp.getApp().getLoginName()
                + " screenCode=" + XggApp.getApp().getDeviceUuid());

        WsDataManager.getInstance().getMsg(new JSONObject(params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                AppLog.d(TAG, "Msg response: " + response);
                MsgContent msgContent = gson.fromJson(response, MsgContent.class);
                // Only code "2001" counts as success. Any other code is logged and ignored,
                // leaving isMsgShowing false so the next poll tries again.
                if (msgContent != null && msgContent.getCode().equals("2001")) {
                    showCaption(msgContent.getContentlist());
                } else {
                    AppLog.d(TAG, "get msg failed");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d(TAG, "get advers info failed.");
            }
        });

    }

    /**
     * 显示滚动条字幕
     */
    private void showCaption(List<Caption> captions) {
        StringBuilder sb = new StringBuilder("");

        // A caption is shown only if its start is at or before now and its end is strictly after
        // now. Null, "null" or empty times exclude it; both use the yyyy-MM-dd HH:mm:ss form that
        // isEarlier parses.
        for (Caption cp : captions) {
            String sTime = cp.getStartTime();
            String eTime = cp.getEndTime();

            AppLog.d(TAG, "Msg start time is earlier than now: " + isEarlier(sTime));
            AppLog.d(TAG, "Msg end time is not earlier than now: " + (!isEarlier(eTime)));

            boolean isStartTimeOK = false;
            boolean isEndTimeOK = false;
            if (sTime != null && !"null".equals(sTime) && !"".equals(sTime) && isEarlier(sTime)) {
                isStartTimeOK = true;
            }
            if (eTime != null && !"null".equals(eTime) && !"".equals(eTime) && !isEarlier(eTime)) {
                isEndTimeOK = true;
            }
            if (isStartTimeOK && isEndTimeOK) {
                AppLog.d(TAG, "title: " + cp.getPlayTitle());
                // Captions are joined as "title: content" plus eight spaces, so several captions
                // scroll as one line.
                sb.append(cp.getPlayTitle() + ": " + cp.getInfoContent() + "        ");
            }
        }

        AppLog.d(TAG, "mMarqueeView Msg: " + sb.toString());

        // A blank result leaves the marquee text and isMsgShowing unchanged.
        if (!sb.toString().trim().equals("")) {
            mMarqueeView.setText(sb.toString());
            isMsgShowing = true;
            mMarqueeView.startScroll();

            // Clearing the flag once the text has rolled over lets the polling thread fetch
            // captions again.
            mMarqueeView.setOnMargueeListener(new MarqueeView.OnMargueeListener() {
                @Override
                public void onRollOver() {
                    AppLog.d(TAG, "onRollOver.");
                    isMsgShowing = false;
                }
            });
        }
    }

    public void setAdverPlayCallback(AdverPlayCallback callback) {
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
        // Only the polling thread is told to stop here; the Timer and Handler keep running until
        // onDestroy.
        stopThread = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, "onDestroy.");
        // Cancelling here, and dropping a tick already queued, stops further ticks after the
        // fragment is destroyed.
        mScrollTask.cancel();
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setDelFile(String strDelFiles){
        // Stored only; the files are deleted on the next initAdverInfos call.
        mStrDelFiles=strDelFiles;
    }

    //检测字幕信息
    class CheckMsgThread extends Thread {
        @Override
        public void run() {
            // The loop polls every 10 s. It fetches only while logged in, not downloading, and
            // with no marquee running. After onDestroyView sets stopThread, it exits at the next
            // check, up to 10 s later, unless a new view has cleared the flag by then.
            while (!stopThread) {
                AppLog.d(TAG, "Check Msg info.");
                if (XggApp.getApp().isLogin() && !XggApp.getApp().getDownloadStatus()
                    && !isMsgShowing) {
                    getCaptionInfo();
                }
                // An interrupt only ends the current sleep early; the loop keeps running until
                // stopThread is set.
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
