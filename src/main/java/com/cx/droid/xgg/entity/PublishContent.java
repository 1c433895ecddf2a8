package com.cx.droid.xgg.entity;

import java.util.Map;

/**
 * Play content: publish objects by release id.
 */
public class PublishContent {
    private String code;
    private Map<String, PublishObj> contentlist;

    public String getCode() {
        return code;
    }

    public Map<String, PublishObj> getContentlist() {
        return contentlist;
    }
}
