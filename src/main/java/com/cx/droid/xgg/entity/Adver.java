package com.cx.droid.xgg.entity;

import java.util.List;

/**
 * One advert and its files.
 */
public class Adver {
    private List<AdverElement> fileList;

    public List<AdverElement> getFileList() {
        return fileList;
    }
}
