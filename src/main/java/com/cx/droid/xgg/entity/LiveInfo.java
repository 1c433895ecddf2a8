package com.cx.droid.xgg.entity;

/**
 * Live stream that the platform publishes for the screen.
 */
public class LiveInfo {
    private String code;
    private String watchUrl;

    public String getCode() {
        return code;
    }

    public String getWatchUrl() {
        return watchUrl;
    }
}
