/*
 * Plays the live stream whose URL comes from the "live_url" fragment argument, using an
 * AliVcMediaPlayer drawn on a SurfaceView inside SubstanceActivity. onCreate sets the
 * application's living flag. onCreateView builds the surface callback and the player, reads the
 * URL and starts a network watchdog. Each onResume stops the player and then prepares and plays
 * from the URL again; onStop pauses it if it is playing. onDestroy stops and destroys the player,
 * clears the living flag and stops the watchdog. The activity sends volume-key presses through
 * VolumeListener, and each press changes the volume by 10.
 */
package com.cx.droid.xgg.page.frag;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.cx.droid.xgg.R;
import com.cx.droid.xgg.XggApp;
import com.cx.droid.xgg.page.SubstanceActivity;
import com.cx.droid.xgg.page.VolumeListener;
import com.cx.droid.xgg.utils.AppLog;
import com.cx.droid.xgg.utils.CleanLeakUtils;
import com.cx.droid.xgg.utils.NetWatchdog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class LiveFragment extends Fragment implements VolumeListener {
    private final String TAG = AppLog.getLogTag(this);
    private SubstanceActivity mAct;
    private Context mCtx;
    private View mRootView;

    private AliVcMediaPlayer mPlayer;
    private SurfaceView mLiveView;
    /**
     * Formats timestamps with hours, minutes, seconds and fractions of a second; they are used
     * only in the seek and stop log lines.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SS");
    /**
     * Stays null until setPlaySource runs, and is read by start on every resume.
     */
    private String mUrl = null;

    private NetWatchdog netWatchdog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate.");
        mAct = (SubstanceActivity)getActivity();
        // The living flag stays true until destroy() sets it back to false in onDestroy.
        XggApp.getApp().setLiving(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so mCtx is already set when the player is built and when
        // error strings are read.
        this.mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.d(TAG, "onCreateView.");
        mRootView = inflater.inflate(R.layout.frag_live, container, false);

        initViews();
        return mRootView;
    }

    private void initViews() {
        mLiveView = mRootView.findViewById(R.id.sv_live);
        mLiveView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
                // Keeps the screen on for as long as the playback surface exists.
                holder.setKeepScreenOn(true);
                AppLog.d(TAG, "AlivcPlayer onSurfaceCreated." + mPlayer);
                // The player is created in initLivePlayer before this callback fires, so the
                // surface is handed to it here once it becomes available.
                if (mPlayer != null) {
                    mPlayer.setVideoSurface(mLiveView.getHolder().getSurface());
                }
                AppLog.d(TAG, "AlivcPlayeron SurfaceCreated over.");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                AppLog.d(TAG, "onSurfaceChanged is valid ? " + holder.getSurface().isValid());
                if (mPlayer != null) {
                    // Tells the player that the surface's format or size changed, so it can adjust
                    // its output.
                    mPlayer.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                AppLog.d(TAG, "onSurfaceDestroy.");
            }
        });

        initLivePlayer();
        // The URL is only stored here; playback starts later, from onResume through replay.
        setPlaySource();

        netWatchdog = new NetWatchdog(mAct);
        netWatchdog.setNetChangeListener(new NetWatchdog.NetChangeListener() {
            @Override
            public void onWifiTo4G() {
            }

            @Override
            public void on4GToWifi() {
            }

            @Override
            public void onNetDisconnected() {
                // The watchdog only shows a toast when the network drops; playback is not stopped
                // or retried here.
                Toast.makeText(mAct.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
        netWatchdog.startWatch();
    }

    private void initLivePlayer() {
        AppLog.d(TAG, getContext().getPackageName());
        // Registers this fragment with the activity so that volume keys reach turnUpVolume and
        // turnDownVolume.
        mAct.setVolListener(this);
        mPlayer = new AliVcMediaPlayer(mCtx, mLiveView);
        mPlayer.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                AppLog.d(TAG, "video height: " + mPlayer.getVideoHeight() + "  video width: " + mPlayer.getVideoWidth());
            }
        });
        mPlayer.setFrameInfoListener(new MediaPlayer.MediaPlayerFrameInfoListener() {
            @Override
            public void onFrameInfoListener() {
                Map<String, String> debugInfo = mPlayer.getAllDebugInfo();
                if (debugInfo.get("create_player") != null) {
                }
                if (debugInfo.get("open-url") != null) {
                }
                if (debugInfo.get("find-stream") != null) {
                }
                if (debugInfo.get("open-stream") != null) {
                }
            }
        });

        mPlayer.setErrorListener(new MediaPlayer.MediaPlayerErrorListener() {
            @Override
            public void onError(int i, String msg) {
                AppLog.d(TAG, "Player error:  i-- msg-" + msg);
                // The player's own error message is appended to the localised prefix in the toast.
                Toast.makeText(mAct.getApplicationContext(), mCtx.getString(R.string.live_error_msg) + msg, Toast.LENGTH_SHORT).show();
            }
        });

        mPlayer.setCompletedListener(new MediaPlayer.MediaPlayerCompletedListener() {
            @Override
            public void onCompleted() {
                AppLog.d(TAG, "onCompleted--- ");
            }
        });

        mPlayer.setSeekCompleteListener(new MediaPlayer.MediaPlayerSeekCompleteListener() {
            @Override
            public void onSeekCompleted() {
                AppLog.d(TAG, format.format(new Date()) + " Seek completed.");
            }
        });

        mPlayer.setStopedListener(new MediaPlayer.MediaPlayerStopedListener() {
            @Override
            public void onStopped() {
                AppLog.d(TAG, format.format(new Date()) + " Player stoped");
            }
        });

        mPlayer.setBufferingUpdateListener(new MediaPlayer.MediaPlayerBufferingUpdateListener() {
            @Override
            public void onBufferingUpdateListener(int i) {
                AppLog.d(TAG, "onBufferingUpdateListener--- " + i);
            }
        });

        mPlayer.setMuteMode(false);
        // Playback starts unmuted at volume 30, which is the base for the ±10 steps below.
        mPlayer.setVolume(30);

        //set video scaling mode
        mPlayer.setVideoScalingMode(MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        //set buffer duration
        mPlayer.setMaxBufferDuration(10000);

        // Write log
        mPlayer.enableNativeLog();
    }

    private void setPlaySource() {
        // The fragment must be created with an arguments Bundle. A Bundle without the "live_url"
        // key leaves mUrl null, and that null is passed to prepareAndPlay.
        mUrl = getArguments().getString("live_url");
        AppLog.d(TAG, "setPlaySource: " + mUrl);
    }

    private void start() {
        if (mPlayer != null) {
            // prepareAndPlay reopens the stream each time, so a replay does not resume from a
            // paused position.
            mPlayer.prepareAndPlay(mUrl);
        }
    }

    private void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    private void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    private void destroy() {
        // The living flag is cleared first, before the player is stopped and destroyed.
        XggApp.getApp().setLiving(false);

        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
        }
    }

    public void replay() {
        // Stopping before starting makes each resume restart the stream from a fresh prepare, even
        // if it was only paused in onStop.
        stop();
        start();
    }

    @Override
    public void onResume() {
        super.onResume();
        replay();
    }

    @Override
    public void onStop() {
        super.onStop();
        savePlayerState();
    }

    private void savePlayerState() {
        // Only a playing player is paused. mPlayer is dereferenced without a check here, which
        // relies on onCreateView having built it.
        if (mPlayer.isPlaying()) {
            pause();
        }
    }

    @Override
    public void onDestroy() {
        // destroy() calls stop on the player again, so the player is stopped twice before it is
        // destroyed.
        stop();
        destroy();
        // The watchdog is stopped so it no longer reports network changes after the fragment is
        // gone.
        netWatchdog.stopWatch();
        CleanLeakUtils.fixInputMethodManagerLeak(mAct);
        super.onDestroy();
    }

    @Override
    public void turnUpVolume() {
        if(mPlayer != null) {
            AppLog.d(TAG, "++current vol0: " + mPlayer.getVolume());
            // Each press adds 10 to the player's current volume; from the initial 30, three
            // presses request 60. No upper bound is applied here.
            mPlayer.setVolume(mPlayer.getVolume() + 10);
            AppLog.d(TAG, "++current vol1: " + mPlayer.getVolume());
        }
    }

    @Override
    public void turnDownVolume() {
        if(mPlayer != null) {
            AppLog.d(TAG, "--current vol0: " + mPlayer.getVolume());
            // Each press subtracts 10; from the initial 30, four presses request -10. No lower
            // bound is applied here.
            mPlayer.setVolume(mPlayer.getVolume() - 10);
            AppLog.d(TAG, "--current vol1: " + mPlayer.getVolume());
        }
    }
}
