package com.cx.droid.xgg.entity;

import java.util.List;

/**
 * 播放内容
 */
public class Advers {

    //设备id
    private String deviceId;

    //广告
    private List<Adver> advers;


    //更新时间
    private long updateDate;

    //企业id
    private String userId;

}
