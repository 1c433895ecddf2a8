/*
 * Keeps one process-wide instance of the application so other code can reach it through getApp(),
 * and sets up the image loader and the media player when the process starts. It stores the login
 * name and token, a version-info JSON string and an ad-list string, each in its own private
 * SharedPreferences file, and reads them back with "" as the default. hasNewVer() parses the
 * stored version JSON and compares it with the installed version code. The download,
 * download-page, login-page and live flags are plain fields, so they reset each time the process
 * starts again.
 */
package com.cx.droid.xgg;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.alivc.player.AliVcMediaPlayer;
import com.cx.droid.xgg.entity.VerInfo;
import com.cx.droid.xgg.utils.AppLog;
import com.cx.droid.xgg.utils.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.UUID;

import static com.cx.droid.xgg.config.Constants.PREF_ADVER;
import static com.cx.droid.xgg.config.Constants.PREF_KEY_ADVER;
import static com.cx.droid.xgg.config.Constants.PREF_KEY_NAME;
import static com.cx.droid.xgg.config.Constants.PREF_KEY_TOKEN;
import static com.cx.droid.xgg.config.Constants.PREF_KEY_VERINFO;
import static com.cx.droid.xgg.config.Constants.PREF_USER;
import static com.cx.droid.xgg.config.Constants.PREF_VER;

public class XggApp extends Application {
    private static XggApp mApp;
    private final String TAG = AppLog.getLogTag(this);

    private boolean isDownloading = false;
    private boolean isDownloadPageOpen = false;
    private boolean isLoginPageOpen = false;
    private boolean isLiving = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the init calls, so getApp() returns this instance from here on; until
        // onCreate runs it returns null.
        mApp = this;
        initImageLoader();
        // The player is initialised with an empty business id.
        initAliPlayer("");
    }

    private void initImageLoader() {
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(configuration);
    }

    private void initAliPlayer(String businessId) {
        AliVcMediaPlayer.init(getApplicationContext(), businessId);
    }

    public static XggApp getApp() {
        return mApp;
    }

    /**
     * commit() writes synchronously and returns only after the file is saved, so a later
     * getToken() on any thread sees the new values.
     */
    public void saveLoginInfo(String name, String token) {
        SharedPreferences sPref = XggApp.this.getSharedPreferences(PREF_USER, MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(PREF_KEY_NAME, name);
        editor.putString(PREF_KEY_TOKEN, token);
        editor.commit();
    }

    /**
     * A missing key yields "", which isLogin() treats the same as a logged-out user.
     */
    public String getLoginName() {
        return XggApp.this.getSharedPreferences(PREF_USER, MODE_PRIVATE).getString(PREF_KEY_NAME, "");
    }

    public String getToken() {
        return XggApp.this.getSharedPreferences(PREF_USER, MODE_PRIVATE).getString(PREF_KEY_TOKEN, "");
    }

    public void saveVerInfo(String strVer) {
        SharedPreferences sPref = XggApp.this.getSharedPreferences(PREF_VER, MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(PREF_KEY_VERINFO, strVer);
        editor.commit();
    }

    public String getVerInfo() {
        return XggApp.this.getSharedPreferences(PREF_VER, MODE_PRIVATE).getString(PREF_KEY_VERINFO, "");
    }

    /**
     * True only when both name and token are non-empty; each getter runs twice, and every call
     * reads the preferences again.
     */
    public boolean isLogin() {
        return getLoginName() != null && !"".equals(getLoginName()) && getToken() != null && !"".equals(getToken());
    }

    /**
     * clear() wipes the whole user file, so name and token go together and isLogin() returns false
     * afterwards.
     */
    public void removeLoginInfo() {
        AppLog.d(TAG, "remove login info.");
        SharedPreferences sPref = XggApp.this.getSharedPreferences(PREF_USER, MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.clear();
        editor.commit();
    }

    public void saveAdverInfo(String advers) {
        SharedPreferences sPref = XggApp.this.getSharedPreferences(PREF_ADVER, MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(PREF_KEY_ADVER, advers);
        editor.commit();
    }

    public String getAdvers() {
        return XggApp.this.getSharedPreferences(PREF_ADVER, MODE_PRIVATE).getString(PREF_KEY_ADVER, "");
    }

    /**
     * The stored JSON must be a VerInfo whose version is a decimal integer string, or parseInt
     * throws NumberFormatException.
     */
    public boolean hasNewVer() {
        String strVer = XggApp.getApp().getVerInfo();
        boolean hasNewVer = false;
        AppLog.d(TAG, "strVer: " +strVer);
        // Nothing stored yet gives "", so the result stays false.
        if (!"".equals(strVer)) {
            VerInfo verInfo = new Gson().fromJson(strVer, VerInfo.class);
            AppLog.d(TAG, "verInfo is null: " + (verInfo == null));
            Utils.getVersionName(this);
            int vCode = Utils.getVersionCode(this);
            String ver = verInfo.getVersion();
            AppLog.d(TAG, "vCode: " +vCode+"   ver: " +ver);
            if (ver != null && !"".equals(ver)) {
                // Any difference counts, not only a higher number: installed code 12 with stored
                // "11" still returns true.
                if (vCode != Integer.parseInt(ver)) {
                    hasNewVer = true;
                }
            }
        }
        return hasNewVer;
    }

    /**
     * Builds a UUID from the Android ID hash as the high 64 bits, and the fixed "000000" hash
     * shifted left 32 bits OR-ed with the serial hash as the low 64 bits, so the same device
     * inputs give the same string on every call.
     */
    public String getDeviceUuid() {
        String uniqueId;
        try {
            String tmDevice = "000000";
            String tmSerial = Build.SERIAL;
            // Prepending "" turns a null Android ID into the text "null" instead of failing on
            // hashCode().
            String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppLog.d(TAG, "tmSerial:" +tmSerial+ " androidId: " +androidId);
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            uniqueId = deviceUuid.toString();
        } catch (Exception e) {
            AppLog.d(TAG, "get device id exception: " +e.getMessage());
            // Any exception while reading the IDs falls back to the fixed string "Emulator".
            uniqueId = "Emulator";
        }
        return uniqueId;
    }

    /**
     * These status flags are kept in memory only and are never written to preferences.
     */
    public void setDownloadStatus(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public boolean getDownloadStatus() {
        return this.isDownloading;
    }

    public boolean isDownloadPageOpen() {
        return isDownloadPageOpen;
    }

    public void setDownloadPageOpen(boolean downloadPageOpen) {
        isDownloadPageOpen = downloadPageOpen;
    }

    public void setLiving(boolean isLiving) {
        this.isLiving = isLiving;
    }

    public boolean isLiving() {
        return isLiving;
    }

    public boolean isLoginPageOpen() {
        return isLoginPageOpen;
    }

    public void setLoginPageOpen(boolean isLoginPageOpen) {
        this.isLoginPageOpen = isLoginPageOpen;
    }
}
