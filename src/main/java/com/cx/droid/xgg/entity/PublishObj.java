/*
 * Describes one release: its id, its start and end, its schedule, cycle and time interval, all
 * kept as text, and the adverts it carries. Each advert lists its own files, so the downloadable
 * files of a release are found two levels down, through getAdList and then each Adver's
 * getFileList. There are getters only, so every field is null until a mapper fills it.
 */
package com.cx.droid.xgg.entity;

import java.util.List;

/**
 * One publish object: its dates, schedule and adverts.
 */
public class PublishObj {
    private String releaseId;
    private String releaseStart;
    private String releaseEnd;
    private String releaseSchedule;
    private String releaseCycle;
    private String releaseTimeInterval;
    private List<Adver> adList;

    public String getReleaseId() {
        return releaseId;
    }

    public String getReleaseStart() {
        return releaseStart;
    }

    public String getReleaseEnd() {
        return releaseEnd;
    }

    public String getReleaseSchedule() {
        return releaseSchedule;
    }

    public String getReleaseCycle() {
        return releaseCycle;
    }

    public String getReleaseTimeInterval() {
        return releaseTimeInterval;
    }

    public List<Adver> getAdList() {
        return adList;
    }
}
