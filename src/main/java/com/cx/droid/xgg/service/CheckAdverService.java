/*
 * Runs three background polling loops while the service is started. One fetches the advert list
 * every ten seconds, one reports the device as online every hour, and one fetches app version info
 * every minute. Each request is built from the login name and token held by XggApp (plus the
 * device id, except for the version check) and handed to WsDataManager with callbacks. Advert
 * replies are saved and compared with the local element table to produce download and delete
 * lists. These lists, and the re-login and new-version events, are sent as broadcasts limited to
 * this app's package.
 */
package com.cx.droid.xgg.service;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.db.DBManager;
import com.cx.droid.xgg.entity.Adver;
import com.cx.droid.xgg.entity.AdverElement;
import com.cx.droid.xgg.entity.PublishContent;
import com.cx.droid.xgg.entity.PublishObj;
import com.cx.droid.xgg.entity.VerInfo;
import com.cx.droid.xgg.model.WsDataManager;
import com.cx.droid.xgg.utils.AppLog;
import com.cx.droid.xgg.utils.DownloadUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.cx.droid.xgg.config.Constants.BROADCAST_INTENT_DL;
import static com.cx.droid.xgg.config.Constants.BROADCAST_INTENT_LOGIN;
import static com.cx.droid.xgg.config.Constants.BROADCAST_INTENT_NEW_VER;
import static com.cx.droid.xgg.config.Constants.INTENT_KEY_DELFILE;
import static com.cx.droid.xgg.config.Constants.INTENT_KEY_DLFILE;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_DEVICE;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_ONLINE;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_TOKEN;
import static com.cx.droid.xgg.model.WsDataManager.KEY_PARAM_USER;

public class CheckAdverService extends Service{
    /**
     * Action of the broadcast sent by doNotification, with no extras.
     */
    public final static String ACTION = "com.anybeacon.service.checkadverservice";
    private final String TAG = AppLog.getLogTag(this);
    /**
     * Stop flag shared by all three loops. It is volatile so that the write in onDestroy is seen
     * by the loop threads without further locking.
     */
    private volatile boolean stopThread = false;
    /**
     * Set on the first start and read by onDestroy to interrupt the loops. A non-null
     * mCheckAdverThread also marks the service as already started.
     */
    private CheckAdverThread mCheckAdverThread;
    private DeviceOnlineThread mOnlineThread;
    private CheckUpdateThread mUpdateThread;

    @Override
    public void onCreate() { }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported, so the service is only driven through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.d(TAG, "onStartCommand");
        if (mCheckAdverThread != null) {
            // started again while running: the polling threads already run
            return super.onStartCommand(intent, flags, startId);
        }
        // All three threads are created together, so a non-null mCheckAdverThread means the other
        // two exist as well, which onDestroy relies on.
        mCheckAdverThread = new CheckAdverThread();
        mCheckAdverThread.start();
        mOnlineThread = new DeviceOnlineThread();
        mOnlineThread.start();
        mUpdateThread = new CheckUpdateThread();
        mUpdateThread.start();
        return super.onStartCommand(intent, flags, startId);
    }

    private void doNotification(){
        AppLog.d(TAG, "do notification.");
        Intent intent = new Intent(ACTION);
        // setPackage restricts delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }



    class CheckAdverThread extends Thread{
        @Override
        public void run() {
            while(!stopThread){
                AppLog.d(TAG, "Check new advers.");
                // The advert sync is skipped while logged out, while a download is running, or
                // while the download page is open. The loop still sleeps 10 s (1000*10 ms) and
                // checks the same conditions again.
                if (XggApp.getApp().isLogin() && !XggApp.getApp().getDownloadStatus() && !XggApp.getApp().isDownloadPageOpen()){
                    getAdverInfo();
                }
                try {
                    Thread.sleep(1000*10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*同步数据*/
    private void getAdverInfo(){
        // Login name, token and device UUID are read from XggApp on every call, so a change of
        // login takes effect on the next tick.
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_PARAM_USER, XggApp.getApp().getLoginName());
        params.put(KEY_PARAM_TOKEN, XggApp.getApp().getToken());
        params.put(KEY_PARAM_DEVICE, XggApp.getApp().getDeviceUuid());
        AppLog.d(TAG, "params: " + new JSONObject(params).toString());
        WsDataManager.getInstance().getAdvers(new JSONObject(params), new Response.Listener<String> () {
            @Override
            public void onResponse(String response) {
                AppLog.d(TAG, "response: " + response);
                PublishContent adverContent = new Gson().fromJson(response, PublishContent.class);
                // Code 2005 clears the stored login and broadcasts the login intent. Code 2001
                // with a non-null content map saves and compares the list. Any other code, or 2001
                // without a map, is only logged.
                if (adverContent.getCode().equals("2005")){
                    AppLog.d(TAG, "response code: " + adverContent.getCode());
                    XggApp.getApp().removeLoginInfo();
                    doNotification2Login();
                }else if (adverContent.getCode().equals("2001")){
                    Map<String, PublishObj> contentList = adverContent.getContentlist();
                    if (contentList != null){
                        AppLog.d(TAG, "contenList data count: " + contentList.size());
                        // The whole raw response string is stored, not the parsed map, before the
                        // comparison runs.
                        saveAdverInfo(response);
                        checkNewAdver(contentList);
                    }
                }else{
                    AppLog.d(TAG, "get adver failed");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d(TAG, "get advers info failed.");
            }
        });
    }

    /*在线*/
    class DeviceOnlineThread extends Thread{
        @Override
        public void run() {
            // Unlike the advert loop, this runs without checking XggApp's login or download state.
            while(!stopThread){
                AppLog.d(TAG, "Set device online");
                setDeviceOnline();

                try {
                    // Sleeps one hour: 1000*60*60 = 3,600,000 ms.
                    Thread.sleep(1000*60*60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setDeviceOnline(){
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_PARAM_USER, XggApp.getApp().getLoginName());
        params.put(KEY_PARAM_TOKEN, XggApp.getApp().getToken());
        params.put(KEY_PARAM_DEVICE, XggApp.getApp().getDeviceUuid());
        params.put(KEY_PARAM_ONLINE, "1");
        // Both outcomes are only logged, and a failed report is not retried until the next hourly
        // tick.
        WsDataManager.getInstance().setOnline(new JSONObject(params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.d(TAG, "setDeviceOnline: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d(TAG, "Set online info failed.");
            }
        });



    }

    /*保存的数据格式String advers. */
    private void saveAdverInfo(String advers){
        AppLog.d(TAG, "saveAdverInfo: " + advers);
        // Storage is handled by XggApp; this method only logs and forwards the string.
        XggApp.getApp().saveAdverInfo(advers);
    }

    /*检测需要删除/下载的新数据*/
    private void checkNewAdver(Map<String, PublishObj> contentList){
        AppLog.d(TAG, "checkNewAdver: " + contentList.size());
        // Flattens every file of every advert into id/name/url maps. Adverts with a null or empty
        // file list add nothing. An id that occurs in several adverts yields one map per
        // occurrence.
        List<Map<String, String>> elements = new ArrayList<>();
        for(Map.Entry<String, PublishObj> entry : contentList.entrySet()){
            // Entries whose key is the literal text "null" are skipped entirely.
            if (!"null".equals(entry.getKey())){
                PublishObj pObj = entry.getValue();
                List<Adver> lAdvers = pObj.getAdList();
                if (lAdvers != null && lAdvers.size() > 0){
                    for (Adver a : lAdvers){
                        List<AdverElement> lElement = a.getFileList();
                        if (lElement != null && lElement.size() > 0){
                            for (AdverElement e : lElement){
                                Map<String, String> elementInfo = new HashMap<String, String>();
                                elementInfo.put("id", e.getResourceId());
                                elementInfo.put("name", e.getResourceName());
                                elementInfo.put("url", e.getResourceUrl());
                                elements.add(elementInfo);
                            }
                        }
                    }
                }
            }
        }
        /*检查数据库*/
        DBManager dbMgr = new DBManager(getBaseContext());
        // The database stays open for both passes and is closed before the broadcast goes out.
        SQLiteDatabase sdb = dbMgr.openDB();
        AppLog.d(TAG, "elements count: " + dbMgr.getElementsCounts(sdb));
        List<Map<String, String>> elements2Dl = new ArrayList<>();
        List<Map<String, String>> elements2Del = new ArrayList<>();
        List<Map<String, String>> existElements = dbMgr.getElements(sdb);
        AppLog.d(TAG, "exist elements count: " + existElements.size());
        /*查找需要删除的元素 */
        for (Map<String, String> e:existElements){
            // With an empty server list, every stored element is deleted from the table and queued
            // for removal.
            if (elements.size() == 0){
                AppLog.d(TAG, "No element was found.");
                AppLog.d(TAG, "delete: " + e.get("id") + "  " + e.get("name"));
                dbMgr.deleteElement(sdb, e);
                elements2Del.add(e);
            }else{
                // Linear search for the stored id: a match breaks out, and reaching the last index
                // without a match deletes the row at once. Example: server ids [a, b] and stored
                // c. At i=0, a misses; at i=1, b misses and i equals size-1, so c is deleted and
                // added to elements2Del.
                for (int i = 0; i < elements.size(); i++){
                    Map<String, String> el = elements.get(i);
                    if (e.get("id").equals(el.get("id"))){
                        break;
                    }
                    if (i == elements.size() -1){
                        AppLog.d(TAG, "delete: " + e.get("id") + "  " + e.get("name"));
                        dbMgr.deleteElement(sdb, e);
                        elements2Del.add(e);
                    }
                }
            }

        }
        AppLog.d(TAG, "del elements count: " + elements2Del.size());
        /*查找需要下载的元素*/
        for (Map<String, String> e : elements){
            if (dbMgr.hasElement(sdb, e.get("id"))){
                AppLog.d(TAG, "has the element: " +e.get("id") + "  " + e.get("name"));
                if(!DownloadUtil.get().hasFile(e.get("url"))){
                    elements2Dl.add(e);
                }
            }else{
                AppLog.d(TAG, "add the element: " +e.get("id") + "  " + e.get("name"));
                elements2Dl.add(e);
            }
        }

        dbMgr.closeDB();
        AppLog.d(TAG, "dl elements count: " + elements2Dl.size());
        // The broadcast is sent even when both lists are empty.
        doNotification2Download(elements2Dl, elements2Del);
    }


    class CheckUpdateThread extends Thread{
        @Override
        public void run() {
            while(!stopThread){
                AppLog.d(TAG, "Check update info.");
                // Runs every minute (1000*60 ms) with no login or download check.
                getUpdateInfo();

                try {
                    Thread.sleep(1000*60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /*取APP版本信息*/
    private void getUpdateInfo(){
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_PARAM_USER, XggApp.getApp().getLoginName());
        params.put(KEY_PARAM_TOKEN, XggApp.getApp().getToken());
        WsDataManager.getInstance().getVer(new JSONObject(params), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLog.d(TAG, "upDate response: " + response);
                // Only code 2001 saves the raw response and broadcasts the new-version intent. A
                // null parse or any other code does nothing. The comparison is called on the
                // literal, so a null code is accepted.
                VerInfo verInfo = new Gson().fromJson(response,VerInfo.class);
                if (verInfo != null){
                    if ("2001".equals(verInfo.getCode())){
                        XggApp.getApp().saveVerInfo(response);
                        doNotification2Ver();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.d(TAG, "Get update info failed.");
            }
        });
    }

    /*发送下载命令*/
    private void doNotification2Download(List<Map<String, String>> elements2Dl, List<Map<String, String>> elements2Del){
        // An empty list stays as "" rather than being serialized to "[]", so receivers get an
        // empty string when there is nothing to do.
        String strDlFile = "";
        String strDelFile = "";
        if (elements2Dl != null && elements2Dl.size() > 0){
            strDlFile = new Gson().toJson(elements2Dl);
        }
        if (elements2Del != null && elements2Del.size() > 0){
            strDelFile = new Gson().toJson(elements2Del);
        }
        AppLog.d(TAG, "download new adver files. " + elements2Dl.size() + "files: " +  strDlFile);
        AppLog.d(TAG, "delete adver files. " + elements2Del.size() + "files: " + strDelFile);
        Intent dlIntent = new Intent(BROADCAST_INTENT_DL);
        dlIntent.setPackage(getPackageName());
        // Both lists travel as JSON strings of id/name/url maps under the two extra keys.
        dlIntent.putExtra(INTENT_KEY_DLFILE, strDlFile);
        dlIntent.putExtra(INTENT_KEY_DELFILE, strDelFile);
        sendBroadcast(dlIntent);
    }

    /*恢复到登录页面*/
    private void doNotification2Login(){
        AppLog.d(TAG, "go to login page.");
        // Sent after the login info has been removed on code 2005, so the app can return to its
        // login page.
        Intent lgIntent = new Intent(BROADCAST_INTENT_LOGIN);
        lgIntent.setPackage(getPackageName());
        sendBroadcast(lgIntent);
    }
    /*发送更新通知*/
    private void doNotification2Ver(){
        Intent verIntent = new Intent(BROADCAST_INTENT_NEW_VER);
        verIntent.setPackage(getPackageName());
        sendBroadcast(verIntent);
    }

    @Override
    public void onDestroy() {
        // The interrupt ends each loop's sleep, so the loops see this flag at once.
        stopThread = true;
        // Only the first thread is null-checked, because onStartCommand creates all three
        // together. If the service is destroyed before any start, no thread exists to interrupt.
        if (mCheckAdverThread != null) {
            mCheckAdverThread.interrupt();
            mOnlineThread.interrupt();
            mUpdateThread.interrupt();
        }
        AppLog.d(TAG, "onDestroy");
        super.onDestroy();
    }
}
