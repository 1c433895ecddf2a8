/*
 * Watches connectivity broadcasts and reports to one listener when the active network switches
 * from Wi-Fi to another type, switches from another type to Wi-Fi, or is lost. startWatch records
 * whether the current network is Wi-Fi and then registers the receiver. Each broadcast compares
 * the new network type with the recorded one and then stores the new type. stopWatch unregisters
 * the receiver only while watching, so calling it twice, or before startWatch, does nothing.
 */
package com.cx.droid.xgg.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 监听网络变化：WiFi与移动网络切换、断网
 */
public class NetWatchdog {
    private final Context mCtx;
    private NetChangeListener mListener;
    /**
     * Holds the last network type seen. A disconnect leaves it unchanged, so reconnecting on the
     * same type reports nothing.
     */
    private boolean isWifi;
    private boolean isWatching = false;

    public interface NetChangeListener {
        void onWifiTo4G();

        void on4GToWifi();

        void onNetDisconnected();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = getActiveNetwork();
            // With no listener the whole broadcast is ignored, including the update of isWifi, so
            // a listener set later compares against the type recorded earlier.
            if (mListener == null) {
                return;
            }
            if (info == null || !info.isConnected()) {
                mListener.onNetDisconnected();
                return;
            }
            boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
            // Any type other than Wi-Fi counts as the other side. For example, Wi-Fi followed by
            // mobile calls onWifiTo4G, while mobile followed by mobile calls nothing.
            if (isWifi && !wifi) {
                mListener.onWifiTo4G();
            } else if (!isWifi && wifi) {
                mListener.on4GToWifi();
            }
            isWifi = wifi;
        }
    };

    public NetWatchdog(Context context) {
        mCtx = context.getApplicationContext();
    }

    public void setNetChangeListener(NetChangeListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        NetworkInfo info = getActiveNetwork();
        isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        mCtx.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isWatching = true;
    }

    public void stopWatch() {
        if (isWatching) {
            mCtx.unregisterReceiver(mReceiver);
            isWatching = false;
        }
    }

    private NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
