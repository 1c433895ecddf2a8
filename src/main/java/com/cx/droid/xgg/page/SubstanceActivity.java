/*
 * Hosts one content area whose fragment switches between advert playback, live stream, download
 * management, settings and about screens. The starting intent's menu index, broadcasts, fragment
 * callbacks and a polling thread drive the switches. The thread asks the server for live info
 * every ten seconds while logged in and not downloading, and a changed live state swaps the play
 * screen. Download broadcasts carry lists of files to fetch and delete, and canDoDownload, true
 * only while the advert player is current, decides whether the download screen may take over. The
 * receiver lives from onResume to onPause, and the poll thread from onCreate or onRestart to
 * onStop.
 */
package com.cx.droid.xgg.page;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.entity.LiveInfo;
import com.cx.droid.xgg.model.WsDataManager;
import com.cx.droid.xgg.page.frag.AboutFragment;
import com.cx.droid.xgg.page.frag.AdverMngFragment;
import com.cx.droid.xgg.page.frag.AdverPlayFragment;
import com.cx.droid.xgg.page.frag.LiveFragment;
import com.cx.droid.xgg.page.frag.SettingFragment;
import com.cx.droid.xgg.utils.AppLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import static com.cx.droid.xgg.config.Constants.BROADCAST_INTENT_DL;
import static com.cx.droid.xgg.config.Constants.BROADCAST_INTENT_LOGIN;
import static com.cx.droid.xgg.config.Constants.INTENT_KEY_DELFILE;
import static com.cx.droid.xgg.config.Constants.INTENT_KEY_DLFILE;
import static com.cx.droid.xgg.config.Constants.INTENT_KEY_INDEX;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_ABOUT;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_ADVER;
import static com.cx.droid.xgg.config.Constants.MENU_INDEX_SETTING;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_DEVICE;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_TOKEN;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_USER;

public class SubstanceActivity extends FragmentActivity implements AdverPlayCallback {
    
    private final String TAG = AppLog.getLogTag(this);

    /**
     * True only after showPlayView has put up the advert player; every other screen change sets it
     * false, so a download broadcast can open the download screen only over advert playback.
     */
    private boolean canDoDownload = false;
    /**
     * Set by each download broadcast: true when it carried files to delete, which forces the
     * advert player to reload instead of a download starting.
     */
    private boolean needToRefresh = false;
    /**
     * Polling stop flag, written on the main thread in onStop and onRestart and read by
     * CheckLiveThread; volatile so the running loop sees the change.
     */
    private volatile boolean stopThread = false;
    private Resources mRes;
    private int mPageIndex;
    /**
     * Lists from the last download broadcast, kept as received strings; the delete list is handed
     * to each new advert player.
     */
    private String mStrDlFiles;
    private String mStrDelFiles;
    private CheckLiveThread mCheckLiveThread;
    private VolumeListener mVolListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_substance);

        mRes = getResources();
        // With no extra the index is 0; a value matching none of the menu constants leaves the
        // content area empty.
        mPageIndex = getIntent().getIntExtra(INTENT_KEY_INDEX, 0);
        if (null == mCheckLiveThread) {
            AppLog.d(TAG, "mCheckLiveThread == null: " + (mCheckLiveThread == null));
            mCheckLiveThread = new CheckLiveThread();
        }
        // Polling begins as soon as the activity exists, before any screen is chosen.
        mCheckLiveThread.start();

        initViews();
    }

    private IntentFilter makeDlReceiverFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_INTENT_DL);
        intentFilter.addAction(BROADCAST_INTENT_LOGIN);
        return intentFilter;
    }

    /**
     * Example: a download list arrives with an empty delete list while the advert player shows, so
     * needToRefresh is false, canDoDownload is true and the download screen opens. With a
     * non-empty delete list, canDoDownload is forced false and the player is rebuilt with the
     * deletions, so that round's downloads are not shown even if listed. On the live, settings or
     * about screens with no deletions, nothing changes. A login broadcast closes the activity.
     */
    private final BroadcastReceiver mDlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_INTENT_LOGIN.equals(action)) {
                finish();
            } else if (BROADCAST_INTENT_DL.equals(action)) {
                mStrDlFiles = intent.getStringExtra(INTENT_KEY_DLFILE);
                AppLog.d(TAG, "CheckAdverService dl advers: " + mStrDlFiles);
                mStrDelFiles = intent.getStringExtra(INTENT_KEY_DELFILE);
                AppLog.d(TAG, "CheckAdverService del advers: " + mStrDelFiles);
                AppLog.d(TAG, "mStrDelFiles: " + mStrDelFiles);
                if (null != mStrDelFiles && !"".equals(mStrDelFiles)) {
                    needToRefresh = true;
                    canDoDownload = false;
                } else {
                    needToRefresh = false;
                }

                AppLog.d(TAG, "canDoDownload: " + canDoDownload);
                AppLog.d(TAG, "needToRefresh: " + needToRefresh);
                if (canDoDownload) {
                    showMngView();
                } else {
                    if (needToRefresh) {
                        showPlayView("");
                    }
                }
            } else {
                mStrDlFiles = "";
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are acted on only while the
        // activity is in the foreground.
        registerReceiver(mDlReceiver, makeDlReceiverFilter());

        final int CODE_FOR_WRITE_PERMISSION = 0;
        // Runtime permission checks exist from API 23; older releases rely on the manifest grant.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult under request code 0.
                ActivityCompat.requestPermissions(this, 
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        CODE_FOR_WRITE_PERMISSION);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
            int[] grantResults) {
        // 0 matches the request code used in onResume; a refusal closes the activity rather than
        // letting it run without write access.
        if (requestCode == 0) {
            // an interrupted request gives empty arrays: not granted
            if (grantResults.length == 0 || !permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || 
                    grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    private void initViews() {
        AppLog.d(TAG, "init views.");
        switch (mPageIndex) {
            case MENU_INDEX_ADVER:
                showPlayView("");
                break;
            case MENU_INDEX_SETTING:
                showSettingView();
                break;
            case MENU_INDEX_ABOUT:
                showAboutView();
                break;
            default:
                break;
        }
    }
    
    /**
     * Created on the thread that creates the activity, so message 0 ends in showPlayView on that
     * thread, whichever thread sent it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("handler", "Message is: " + msg);
            switch(msg.what){
            case 0:
                Log.d("handler", "show adver play view.");
                showPlayView("");
                break;
            default:
                break;
            }
        };
    };
    
    @Override
    public void readyToPlay() {
        // Posted through mHandler so the screen switch runs on the activity's thread, regardless
        // of which thread the download screen calls from.
        mHandler.sendEmptyMessage(0);
    }
    
    @Override
    public void playNextAdver() {
        AppLog.d(TAG, "Play next...");
        showPlayView("");
    }

    /**
     * An empty string selects the advert player, which gets the latest delete list and this
     * activity as its callback; any other string selects the live player with the URL under
     * "live_url". canDoDownload follows the choice: true for adverts, false for live.
     */
    private void showPlayView(String liveUrl) {
        AppLog.d(TAG, "Show play view. ");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (!liveUrl.equals("")) {
            canDoDownload = false;
            LiveFragment frag = new LiveFragment();
            Bundle bd = new Bundle();
            bd.putString("live_url", liveUrl);
            frag.setArguments(bd);
            ft.replace(R.id.adver_content, frag);
            // a live answer or a finished download can come after this screen has stopped
            ft.commitAllowingStateLoss();
        } else {
            canDoDownload = true;
            AdverPlayFragment frag = new AdverPlayFragment();
            frag.setDelFile(mStrDelFiles);
            frag.setAdverPlayCallback(this);
            ft.replace(R.id.adver_content, frag);
            ft.commitAllowingStateLoss();
        }
    }

    private void showSettingView() {
        canDoDownload = false;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SettingFragment frag = new SettingFragment();
        ft.replace(R.id.adver_content, frag);
        ft.commit();
    }

    private void showAboutView() {
        canDoDownload = false;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        AboutFragment frag = new AboutFragment();
        ft.replace(R.id.adver_content, frag);
        ft.commit();
    }

    private void showMngView() {
        // Leaves the current screen in place when the broadcast carried no download list;
        // canDoDownload then stays true.
        if (null != mStrDlFiles && !"".equals(mStrDlFiles)) {
            canDoDownload = false;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            AdverMngFragment frag = new AdverMngFragment();
            Bundle bundle = new Bundle();
            AppLog.d(TAG, "dl_files: " + mStrDlFiles);
            bundle.putString(INTENT_KEY_DLFILE, mStrDlFiles);
            frag.setArguments(bundle);
            ft.replace(R.id.adver_content, frag);
            ft.commit();
        } else {
            AppLog.d(TAG, "no new adver to download.");
        }
    }

    private void showDeviceInfoView() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        AdverMngFragment frag = new AdverMngFragment();
        ft.replace(R.id.adver_content, frag);
        ft.commit();
    }
    
    class CheckLiveThread extends Thread {
        
        public CheckLiveThread() {
            
        }
        
        /**
         * Each pass checks login and download state, may request live info, then sleeps ten
         * seconds. onStop sets stopThread and interrupts the sleep; the caught interrupt falls
         * through to the loop test, which then ends the thread.
         */
        public void run() {
            while (!stopThread) {
                AppLog.d(TAG, "Check Live info.");
                // No request is sent while AdverMngFragment has the download status set for its
                // queue.
                if (XggApp.getApp().isLogin() && !XggApp.getApp().getDownloadStatus()) {
                    getLiveInfo();
                }

                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends user name, token and device id as a JSON body. The reply is parsed into LiveInfo, and
     * a null result or any code other than 2001 is ignored, as are network errors, so the current
     * screen stays.
     */
    private void getLiveInfo() {
        Map<String, Object> params = new HashMap<>();
        final Gson gson = new Gson();
        params.put(KEY_PARAM_USER, XggApp.getApp().getLoginName());
        params.put(KEY_PARAM_TOKEN, XggApp.getApp().getToken());
        params.put(KEY_PARAM_DEVICE, XggApp.getApp().getDeviceUuid());
        AppLog.d(TAG, "params: " + new JSONObject(params).toString());
        WsDataManager.getInstance().getLive(new JSONObject(params), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                AppLog.d(TAG, "live response: " + response);
                LiveInfo liveInfo = gson.fromJson(response, LiveInfo.class);
                if (liveInfo == null || !liveInfo.getCode().equals("2001")) {
                    AppLog.d(TAG, "get live failed");
                    return;
                }
                String liveUrl = liveInfo.getWatchUrl();
                // Switch views only when the live state actually changes
                if ("".equals(liveUrl) && !XggApp.getApp().isLiving()
                        || !"".equals(liveUrl) && XggApp.getApp().isLiving()) {
                    return;
                }

                // Example: an empty watch URL while isLiving() is true leads to showPlayView(""),
                // back to adverts; a non-empty URL while not living opens the live player with it.
                showPlayView(liveUrl);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d(TAG, "get live info failed.");
            }
        });
    }

    public void showShortToast(String pMsg){
        Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Only one listener is held; a later call replaces the earlier one, and null makes the volume
     * keys do nothing.
     */
    public void setVolListener(VolumeListener listener) {
        mVolListener = listener;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys return true even with no listener, so they never reach the default handling;
        // all other keys go to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AppLog.d(TAG, "++++++++++++++mVolListener is null: " + (mVolListener == null));
                if (null != mVolListener) {
                    mVolListener.turnUpVolume();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AppLog.d(TAG, "-------------mVolListener is null: " + (mVolListener == null));
                if (null != mVolListener) {
                    mVolListener.turnDownVolume();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(mDlReceiver);
    }

    @Override
    protected void onStop() {
        // The flag is set before the interrupt so the woken thread sees it at the loop test and
        // exits instead of sleeping again.
        stopThread = true;
        mCheckLiveThread.interrupt();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // the live check stopped with the screen starts again
        stopThread = false;
        // A new Thread object is needed because a thread that has finished cannot be started
        // again.
        mCheckLiveThread = new CheckLiveThread();
        mCheckLiveThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
