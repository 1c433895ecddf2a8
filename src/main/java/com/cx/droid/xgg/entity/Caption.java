/*
 * Holds one caption's title and content with the start and end of the time it shows. The times
 * stay as text, so any comparison against the current time is left to the code that reads them.
 */
package com.cx.droid.xgg.entity;

/**
 * One caption and the time it shows.
 */
public class Caption {
    private String startTime;
    private String endTime;
    private String playTitle;
    private String infoContent;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPlayTitle() {
        return playTitle;
    }

    public String getInfoContent() {
        return infoContent;
    }
}
