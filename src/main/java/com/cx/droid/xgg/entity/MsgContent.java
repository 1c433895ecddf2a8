package com.cx.droid.xgg.entity;

import java.util.List;

/**
 * Captions that the platform publishes for the screen.
 */
public class MsgContent {
    private String code;
    private List<Caption> contentlist;

    public String getCode() {
        return code;
    }

    public List<Caption> getContentlist() {
        return contentlist;
    }
}
