/*
 * Holds one advert file as the platform describes it: an id, a name, the URL it is downloaded
 * from, a type and a switch time, all kept as strings. There are getters only, so every field
 * stays null until a mapper fills it.
 */
package com.cx.droid.xgg.entity;

/**
 * One advert file.
 */
public class AdverElement {
    private String resourceId;
    private String resourceName;
    private String resourceUrl;
    private String resourceType;
    private String switchTime;

    public String getResourceId() {
        return resourceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getSwitchTime() {
        return switchTime;
    }
}
