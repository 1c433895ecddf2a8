/*
 * Stand-in for the live player SDK's AliVcMediaPlayer, which no registry serves. It keeps the
 * player's state and hands the playback itself on to android.media.MediaPlayer, calling the
 * listeners set on it as that player reports. See README, "Stand-ins".
 */
package com.alivc.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class AliVcMediaPlayer {
    public enum State { IDLE, PLAYING, PAUSED, STOPPED, DESTROYED }

    private android.media.MediaPlayer mPlayer;
    private State mState = State.IDLE;
    private String mUrl;
    private Surface mSurface;
    private int mVolume = 50;
    private boolean mMute;
    private final Map<String, String> mDebugInfo = new HashMap<>();

    private MediaPlayer.MediaPlayerPreparedListener mPreparedListener;
    private MediaPlayer.MediaPlayerFrameInfoListener mFrameInfoListener;
    private MediaPlayer.MediaPlayerErrorListener mErrorListener;
    private MediaPlayer.MediaPlayerCompletedListener mCompletedListener;
    private MediaPlayer.MediaPlayerSeekCompleteListener mSeekCompleteListener;
    private MediaPlayer.MediaPlayerStopedListener mStopedListener;
    private MediaPlayer.MediaPlayerBufferingUpdateListener mBufferingUpdateListener;

    /** The SDK's licence set-up; the stand-in needs none. */
    public static void init(Context context, String businessId) {
    }

    public AliVcMediaPlayer(Context context, SurfaceView view) {
        mDebugInfo.put("create_player", String.valueOf(System.currentTimeMillis()));
    }

    public void prepareAndPlay(String url) {
        releasePlayer();
        mUrl = url;
        mState = State.PLAYING;
        mDebugInfo.put("open-url", url);
        mPlayer = new android.media.MediaPlayer();
        mPlayer.setOnPreparedListener(mp -> {
            mDebugInfo.put("open-stream", String.valueOf(mp.getDuration()));
            if (mState == State.PLAYING) {
                mp.start();
            }
            if (mPreparedListener != null) mPreparedListener.onPrepared();
            if (mFrameInfoListener != null) mFrameInfoListener.onFrameInfoListener();
        });
        mPlayer.setOnCompletionListener(mp -> {
            if (mCompletedListener != null) mCompletedListener.onCompleted();
        });
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            onError(what, "error " + what + "/" + extra);
            return true;
        });
        mPlayer.setOnSeekCompleteListener(mp -> {
            if (mSeekCompleteListener != null) mSeekCompleteListener.onSeekCompleted();
        });
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (mBufferingUpdateListener != null) mBufferingUpdateListener.onBufferingUpdateListener(percent);
        });
        try {
            mPlayer.setDataSource(url);
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            applyVolume();
            mPlayer.prepareAsync();
        } catch (Exception e) {
            onError(-1, e.getMessage());
        }
    }

    private void onError(int what, String msg) {
        if (mErrorListener != null) mErrorListener.onError(what, msg);
    }

    public void pause() {
        if (mState == State.PLAYING) {
            mState = State.PAUSED;
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }

    public void stop() {
        if (mState == State.PLAYING || mState == State.PAUSED) {
            mState = State.STOPPED;
            releasePlayer();
            if (mStopedListener != null) mStopedListener.onStopped();
        }
    }

    public void destroy() {
        releasePlayer();
        mState = State.DESTROYED;
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mState == State.PLAYING;
    }

    public State getState() {
        return mState;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setVolume(int volume) {
        mVolume = volume;
        applyVolume();
    }

    public int getVolume() {
        return mVolume;
    }

    public void setMuteMode(boolean mute) {
        mMute = mute;
        applyVolume();
    }

    private void applyVolume() {
        if (mPlayer != null) {
            float v = mMute ? 0f : Math.max(0, Math.min(100, mVolume)) / 100f;
            mPlayer.setVolume(v, v);
        }
    }

    public void setVideoSurface(Surface surface) {
        mSurface = surface;
        setSurfaceChanged();
    }

    public void setSurfaceChanged() {
        if (mPlayer != null && mSurface != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    public int getVideoWidth() {
        return mPlayer == null ? 0 : mPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mPlayer == null ? 0 : mPlayer.getVideoHeight();
    }

    public Map<String, String> getAllDebugInfo() {
        return mDebugInfo;
    }

    /** Scaling, buffering and native logging are the renderer's; the stand-in takes them as given. */
    public void setVideoScalingMode(MediaPlayer.VideoScalingMode mode) {
    }

    public void setMaxBufferDuration(int duration) {
    }

    public void enableNativeLog() {
    }

    public void setPreparedListener(MediaPlayer.MediaPlayerPreparedListener l) {
        mPreparedListener = l;
    }

    public void setFrameInfoListener(MediaPlayer.MediaPlayerFrameInfoListener l) {
        mFrameInfoListener = l;
    }

    public void setErrorListener(MediaPlayer.MediaPlayerErrorListener l) {
        mErrorListener = l;
    }

    public void setCompletedListener(MediaPlayer.MediaPlayerCompletedListener l) {
        mCompletedListener = l;
    }

    public void setSeekCompleteListener(MediaPlayer.MediaPlayerSeekCompleteListener l) {
        mSeekCompleteListener = l;
    }

    public void setStopedListener(MediaPlayer.MediaPlayerStopedListener l) {
        mStopedListener = l;
    }

    public void setBufferingUpdateListener(MediaPlayer.MediaPlayerBufferingUpdateListener l) {
        mBufferingUpdateListener = l;
    }
}
