/*
 * Declares two callbacks for advert playback: playNextAdver and readyToPlay.
 */
package com.cx.droid.xgg.page;

public interface AdverPlayCallback {

	void playNextAdver();

	void readyToPlay();
}
