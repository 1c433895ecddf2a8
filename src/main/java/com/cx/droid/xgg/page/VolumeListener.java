/*
 * Callback that receives hardware volume key presses forwarded by the activity.
 */
package com.cx.droid.xgg.page;

public interface VolumeListener {
    public void turnUpVolume();
    public void turnDownVolume();
}
