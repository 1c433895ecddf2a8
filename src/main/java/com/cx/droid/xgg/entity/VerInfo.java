package com.cx.droid.xgg.entity;

/**
 * Newest app version that the platform offers.
 */
public class VerInfo {
    private String code;
    private String version;
    private String softpath;

    public String getCode() {
        return code;
    }

    public String getVersion() {
        return version;
    }

    public String getSoftpath() {
        return softpath;
    }
}
