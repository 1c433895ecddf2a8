/*
 * Shows a five-second countdown, then downloads a queue of advert files one at a time while
 * showing the current item and byte progress. The queue comes as a JSON list of string maps in the
 * fragment arguments. Each entry is written to the local database before downloading, and an entry
 * whose download fails is deleted again. Download callbacks feed handlers that update the texts,
 * and once the last file succeeds or fails the activity is told to return to advert playback.
 */
package com.cx.droid.xgg.page.frag;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.db.DBManager;
import com.cx.droid.xgg.page.SubstanceActivity;
import com.cx.droid.xgg.utils.AppLog;
import com.cx.droid.xgg.utils.DownloadUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.cx.droid.xgg.config.Constants.INTENT_KEY_DLFILE;

public class AdverMngFragment extends Fragment {

    private final String TAG = AppLog.getLogTag(this);
    private View mRootView;
    /**
     * Countdown seconds; the first text shows a literal "5", so the two must change together.
     */
    private int sec = 5;
    private TextView mDlInfo;
    private TextView mDlPer;
    private ProgressBar mDlProgressbar;
    /**
     * Empty until doDownload parses the arguments, so size() works in the handlers before then.
     */
    private List<Map<String, String>> mAdvers = new ArrayList<>();
    private SubstanceActivity mAct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate.");
        mAct = (SubstanceActivity)getActivity();
        // The app-wide flag stays set until onDestroy clears it.
        XggApp.getApp().setDownloadPageOpen(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView.");
        mRootView = inflater.inflate(R.layout.frag_mng, container, false);

        initViews();

        return mRootView;
    }
    
    private void initViews() {
        mDlInfo = mRootView.findViewById(R.id.tv_adver_mng_title);
        mDlProgressbar = mRootView.findViewById(R.id.pb_download);
        mDlPer = mRootView.findViewById(R.id.tv_download_percent);
        mDlInfo.setText("5" + mAct.getResources().getString(R.string.adver_dl_ready));

        // The first tick comes after one second and each tick re-posts itself, so the download
        // begins after five.
        Message message = mStartHandler.obtainMessage(1);
        mStartHandler.sendMessageDelayed(message, 1000);
    }

    /**
     * Example: sec goes from 5 to 4, 3, 2, 1 and 0, one step per second; at 0 the "count"
     * placeholder is removed from the downloading text and doDownload starts.
     */
    final Handler mStartHandler = new Handler() {  
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 1:
                sec--;
                mDlInfo.setText(sec + mAct.getResources().getString(R.string.adver_dl_ready));
                if (sec > 0) {
                    Message message = mStartHandler.obtainMessage(1);
                    mStartHandler.sendMessageDelayed(message, 1000);
                } else {
                    String text = mAct.getResources()
                            .getString(R.string.adver_downloading).replace("count", "");
                    mDlInfo.setText(text);

                    AppLog.d(TAG, "start to download.");
                    doDownload();
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Turns the zero-based queue position into a 1-based count: index 0 of 3 entries shows "1/3"
     * in place of "count".
     */
    private Handler mIndexHandler = new Handler() {  
        public void handleMessage(Message msg) {
            Log.d("handler", "Message is: " + msg);
            long index = msg.getData().getInt("index") + 1;
            
            String text = mAct.getResources()
                    .getString(R.string.adver_downloading)
                    .replace("count", index + "/" + mAdvers.size());
            mDlInfo.setText(text);
        };
    };
    
    /**
     * Shows bytes divided by 1000 with integer division: progress 2500 of 10000 shows "2K/10K",
     * while a total of 0 or -1 shows only "2K".
     */
    private Handler mProgressHandler = new Handler() {  
        public void handleMessage(Message msg) {
            Log.d("handler", "Message is: " + msg);
            final Bundle bd = msg.getData();
            long progress = bd.getLong("percent");
            long total = bd.getLong("total");
            mDlPer.setText(progress / 1000 + "K" 
                    + ((total == 0 || total == -1)?"":"/" + total / 1000 + "K"));
        };
    };

    private void doDownload() {
        AppLog.d(TAG, "do download...");
        Gson gson = new Gson();
        
        // Needs the arguments set by showMngView; a null or empty JSON string parses to null,
        // which becomes an empty list.
        String strAdvers = getArguments().getString(INTENT_KEY_DLFILE);
        AppLog.d(TAG, "advers str: " + strAdvers);
        mAdvers = gson.fromJson(strAdvers,
                new TypeToken<ArrayList<Map<String, String>>>() {}.getType());
        if (null == mAdvers) {
            mAdvers = new ArrayList<>();
        }
        
        DBManager dbMgr = new DBManager(getContext());
        SQLiteDatabase sdb = dbMgr.openDB();
        // Every entry is stored before any download starts, so a failed one can be removed later
        // by its id.
        for (Map<String, String> ad : mAdvers) {
            AppLog.d(TAG, "adver - " + ad.get("name"));
            dbMgr.updateElements(sdb, ad);
        }
        dbMgr.closeDB();

        // With an empty list no download starts and readyToPlay is not called from here.
        if (null != mAdvers && mAdvers.size() > 0) {
            downloadNext(0);
        }
    }

    /**
     * Chains to index + 1 from both the success and failure callbacks, so the queue runs strictly
     * in order. After the last entry, either way, the download status is cleared and the activity
     * switches back to advert playback. The status is set true at each start, and a failure clears
     * it only until the next entry sets it again.
     */
    private void downloadNext(final int index) {
        XggApp.getApp().setDownloadStatus(true);
        String fileUrl = mAdvers.get(index).get("url");
        final String fileId = mAdvers.get(index).get("id");
        AppLog.d(TAG, "file " + index + " url: " + fileUrl);
        String fileName = DownloadUtil.get().getNameFromUrl(fileUrl);
        AppLog.d(TAG, "download file: " + index);
        DownloadUtil.get().download(fileId, fileUrl, fileName, 
                new DownloadUtil.OnDownloadListener() {
            
            @Override
            public void onDownloadSuccess() {
                AppLog.d(TAG, "Download " + index + " finished.");
                if (index >= 0 && (index + 1) < mAdvers.size()) {
                    downloadNext(index + 1);
                } else {
                    AppLog.d(TAG, "download finish and go to play page.");
                    XggApp.getApp().setDownloadStatus(false);
                    mAct.readyToPlay();
                }
            }

            @Override
            public void onDownloading(long progress, long total) {
                AppLog.d(TAG, "loading progress: " + progress);

                // Progress goes through mProgressHandler so the text changes on the thread that
                // created the fragment.
                final Message msg = new Message();
                final Bundle bd = new Bundle();
                bd.putLong("percent", progress);
                bd.putLong("total", total);
                msg.setData(bd);

                mProgressHandler.sendMessage(msg);
            }

            @Override
            public void onDownloadStart(long total) {
                AppLog.d(TAG, "Download " + index + " start. total size: " + total);
                Message msg = new Message();
                Bundle bd = new Bundle();
                bd.putInt("index", index);
                msg.setData(bd);
                mIndexHandler.sendMessage(msg);
            }

            @Override
            public void onDownloadFailed(String msg) {
                AppLog.d(TAG, "Download " + index + " failed." + msg);
                XggApp.getApp().setDownloadStatus(false);

                DBManager dbMgr = new DBManager(mAct);
                SQLiteDatabase sdb = dbMgr.openDB();
                // Removes the row written in doDownload so the failed file is not left in the
                // database.
                dbMgr.deleteElementById(sdb, fileId);
                dbMgr.closeDB();

                if (index >= 0 && (index + 1) < mAdvers.size()) {
                    downloadNext(index + 1);
                } else {
                    AppLog.d(TAG, "download failed finish and go to play page.");
                    XggApp.getApp().setDownloadStatus(false);
                    mAct.readyToPlay();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a screen that replaces this one (the live stream) ends the countdown
        mStartHandler.removeCallbacksAndMessages(null);
        // Pairs with onCreate, so the app flag is false once this screen is gone.
        XggApp.getApp().setDownloadPageOpen(false);
    }
}
