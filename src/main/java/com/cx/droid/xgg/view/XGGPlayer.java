/*
 * A LinearLayout that inflates a video layout, plays mSrcUrl through a MediaPlayer drawn on a
 * SurfaceView, and shows the remaining time as hh:mm:ss. Callers set the URL, screen size and
 * close listener, then call initViews, which builds the player and starts a one-second progress
 * timer. When the surface exists, surfaceCreated attaches it and starts async preparation, and
 * onPrepared shrinks the surface to the screen bounds and starts playback. ProgressTimerTask runs
 * on the Timer thread and posts to mHandleProgress so the text changes on the UI thread.
 * surfaceDestroyed stops and frees the player and timer; a later surfaceCreated builds them again.
 */
package com.cx.droid.xgg.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cx.droid.xgg.R;
import com.cx.droid.xgg.utils.AppLog;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放器View
 */

public class XGGPlayer extends LinearLayout
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback{
    private final String TAG = AppLog.getLogTag(this);
    private String mSrcUrl;//播放源
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMPlayer;
    private Context mCtx;
    private boolean isVideoSizeKnown = false;
    private boolean isVideoReady = false;
    private int mVWidth, mVHeight;
    /**
     * Bounds used by onPrepared; they stay 0 until setScreenSize is called, which must happen
     * before preparation finishes.
     */
    private int mScreenWidth = 0, mScreenHeight = 0;
    public static String INIT_TIME_VALUE = "00:00:00";
    /**
     * Position in milliseconds saved by pause just before pausing.
     */
    private int currentPosition = 0;
    private TextView mVideoTime;
    private TimerTask mTimerTask;
    /**
     * A cancelled java.util.Timer cannot schedule again, so after surfaceDestroyed nulls it,
     * initPlayer and doPlay create a fresh one.
     */
    private Timer mTimer = new Timer();
    private RelativeLayout mVideoPanel;
    /**
     * Called without a null check from onCompletion, so it must be set before playback can end.
     */
    private OnMediaPanelClosedListener mPanelClosedListener;

    public XGGPlayer(Context context) {
        super(context, null);
        mCtx = context;
    }

    public XGGPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context;
    }

    /**
     * 加载布局
     */
    public void initViews() {
        // setUrl must be called before this, because initPlayer parses mSrcUrl at once.
        View view = LayoutInflater.from(mCtx).inflate(R.layout.view_video, this, false);
        // Inflating with attachToRoot false returns the layout's own root, which is then added to
        // this view explicitly.
        addView(view);

        initVideoPanel(view);
    }

    /**
     * 初始化视频播放区域
     */
    private void initVideoPanel(View view) {
        mVideoPanel = view.findViewById(R.id.ly_video_display);
        mVideoPanel.setVisibility(VISIBLE);
        mSurfaceView = mVideoPanel.findViewById(R.id.video_surface);
        mSurfaceView.setVisibility(VISIBLE);
        mSurfaceView.setKeepScreenOn(true);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering here means surfaceCreated, which prepares and so starts playback, runs once
        // the surface is ready.
        mSurfaceHolder.addCallback(this);

        //增加时间提示控制器
        mVideoTime = mVideoPanel.findViewById(R.id.video_time);
        mVideoTime.setText(INIT_TIME_VALUE);
        //初始化播放器
        initPlayer();
    }

    /**
     * 缓冲更新
     * @param mp
     * @param progress
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int progress) {
        // Progress is a buffered percentage; the time text is refreshed only while playing.
        if (mMPlayer.isPlaying()) {
            mVideoTime.setText(getRemainingTime());
            AppLog.d(TAG, "onMediaBufferingUpdate: " + progress + "% buffer");
        }
    }

    /**
     * 播放完成
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AppLog.d(TAG, "onCompletion");
        mVideoTime.setText(INIT_TIME_VALUE);
        // The timer is kept for later plays, while the progress task is cancelled so the countdown
        // stays at the reset value.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        //面板恢复初始状态
        mPanelClosedListener.onMediaPanelClosed();
    }

    /**
     * 错误处理
     * @param mp
     * @param what
     * @param extra
     * @return
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLog.i(TAG, "play on error. what: " + what + "  extra: " + extra);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                AppLog.v(TAG, "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                AppLog.v(TAG, "MEDIA_ERROR_UNKNOWN");
                break;
        }

        // Returning false tells MediaPlayer the error was not handled, so it then calls
        // onCompletion, which resets the panel.
        return false;
    }

    /**
     * 播放信息回调
     * @param mp
     * @param what
     * @param extra
     * @return
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // False marks every info event as not handled; no state changes here.
        return false;
    }

    /**
     * 播放器预备完成
     * @param mp
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLog.d(TAG, "Player on prepared.");
        // Total duration shows until the next timer tick replaces it with the remaining time.
        mVideoTime.setText(getTotalTime());
        mVWidth = mMPlayer.getVideoWidth();
        mVHeight = mMPlayer.getVideoHeight();
        AppLog.d(TAG, "mVWidth: " + mVWidth + "  mVHeight: " + mVHeight);
        AppLog.d(TAG, "mScreenHeight: " + mScreenHeight + "  mScreenWidth: " + mScreenWidth);
        // Only a video larger than the screen in some dimension is resized; a smaller one keeps
        // the layout's own size and is never enlarged.
        if (mVWidth > mScreenWidth || mVHeight > mScreenHeight) {
            float widthRatio = (float) mVWidth / (float) mScreenWidth;
            float heightRatio = (float) mVHeight / (float) mScreenHeight;
            // select max ratio to make sure both width and height will fit into screen
            float ratio = Math.max(widthRatio, heightRatio);
            // Dividing both sides by the larger ratio keeps the aspect: 1920x1080 on a 1080x1920
            // screen gives ratios 1.78 and 0.56, so 1080x608 after ceil.
            mVWidth = (int) Math.ceil((float) mVWidth / ratio);
            mVHeight = (int) Math.ceil((float) mVHeight / ratio);
            mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(mVWidth, mVHeight));
        }
        mMPlayer.start();
    }

    /**
     * seek 完成回调
     * @param mp
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        AppLog.d(TAG, "onSeekComplete, current pos: " + mp.getCurrentPosition());
    }

    /**
     * 视频尺寸改变回调
     * @param mp
     * @param width
     * @param height
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        AppLog.d(TAG, "onVideoSizeChanged: width: " + width + "  height: " + height);
    }

    /**
     * surface创建时回调-加载的时候
     * @param holder
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        AppLog.d(TAG, "surfaceCreated called currentPosition: " + currentPosition);
        if (mMPlayer == null) {
            // a surface made again after surfaceDestroyed released the player gets a new one
            initPlayer();
        }
        try {
            // The display must be set before preparing so frames have a target; prepareAsync
            // returns at once and onPrepared later starts playback.
            mMPlayer.setDisplay(holder);
            mMPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            // the source could not be set (initPlayer logged why): end as a failed playback does
            onCompletion(mMPlayer);
        }
    }

    /**
     * surface改变时回调
     * @param holder
     * @param format
     * @param width
     * @param height
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLog.d(TAG, "surfaceChanged called");
    }

    /**
     * surface销毁时回调
     * @param holder
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLog.d(TAG, "surfaceDestroyed called");
        // release() nulls mMPlayer. The timer task, getRemainingTime, seekVideo, pause and stop check
        // for that before use. The timer ends too; initPlayer makes a new one.
        stop();
        release();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 设置屏幕尺寸
     * @param _width
     * @param _height
     */
    public void setScreenSize(int _width, int _height){
        // Pixel bounds that onPrepared and setVideoViewSize fit the video into.
        mScreenWidth = _width;
        mScreenHeight = _height;
    }

    /**
     * 初始化播放器
     */
    private void initPlayer() {
        // Each call replaces mMPlayer without releasing the previous instance; surfaceCreated
        // calls this only after surfaceDestroyed has released it.
        mMPlayer = new MediaPlayer();
        mMPlayer.setOnCompletionListener(this);//播放完成回调
        mMPlayer.setOnErrorListener(this);//播放错误，调用方法
        mMPlayer.setOnInfoListener(this);
        mMPlayer.setOnPreparedListener(this);
        mMPlayer.setOnSeekCompleteListener(this);
        mMPlayer.setOnVideoSizeChangedListener(this);
        mMPlayer.setOnBufferingUpdateListener(this);

        // A failed setDataSource is only logged, leaving the player unable to prepare;
        // surfaceCreated catches the resulting IllegalStateException.
        try {
            mMPlayer.setDataSource(mCtx, Uri.parse(mSrcUrl));
            AppLog.v(TAG, "surfaceDestroyed called");
        } catch (IllegalArgumentException e) {
            AppLog.e(TAG, "init player error IllegalArgumentException: " + e.getMessage());
        } catch (IllegalStateException e) {
            AppLog.e(TAG, "init player error IllegalStateException: " + e.getMessage());
        } catch (IOException e) {
            AppLog.e(TAG, "init player error IOException: " + e.getMessage());
        }

        if (mTimer == null) {
            mTimer = new Timer();
        }
        // Cancelling the previous task keeps a single task posting updates.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new ProgressTimerTask();
        // First run at once, then every 1000 ms.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    /**
     * 播放
     * @param msec
     */
    public void doPlay(int msec) {
        // Builds a new player with only the completion, error and prepared listeners and attaches
        // the existing surface directly, since surfaceCreated has already run; playback always
        // starts from the beginning.
        AppLog.d(TAG, "Do play. start pos: " + msec);
        release();
        try {
            mMPlayer = new MediaPlayer();
            mMPlayer.setOnCompletionListener(this);
            mMPlayer.setOnErrorListener(this);
            mMPlayer.setOnPreparedListener(this);
            mMPlayer.setDataSource(mCtx, Uri.parse(mSrcUrl));
            mMPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMPlayer.setDisplay(mSurfaceView.getHolder());
        } catch (Exception e) {
            AppLog.e(TAG, "init player error: " + e);
            // a source that can't be set ends as a failed playback does
            onCompletion(mMPlayer);
            return;
        }

        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = new ProgressTimerTask();
        mTimer.schedule(mTimerTask, 0, 1000);

        // Preparation starts after the timer so the countdown is live once onPrepared starts
        // playback.
        mMPlayer.prepareAsync();
    }

    /**
     * 限定视频宽高
     * @param w
     * @param h
     */
    private void setVideoViewSize(int w, int h) {

        AppLog.d(TAG, "mScreenHeight: " + mScreenHeight + "   mScreenWidth: " + mScreenWidth);
        int videoW = w;
        int videoH = h;

        AppLog.d(TAG, "videoW: " + videoW + "   videoH: " + videoH);

        //宽高调整
        if (videoW > 0 && videoH > 0) {
            // Cross-products compare aspect ratios without division: a 1920x1080 video on a
            // 1080x1920 screen gives 3686400 > 1166400, so width is fitted and height becomes
            // 1080*1080/1920 = 607 by integer division.
            if (mScreenHeight * videoW > mScreenWidth * videoH) {
                AppLog.i(TAG, "image too tall, correcting");
                videoH = videoH * mScreenWidth / videoW;
                videoW = mScreenWidth;
            } else if (mScreenHeight * videoW < mScreenWidth * videoH) {
                AppLog.i(TAG, "image too wide, correcting");
                videoW = videoW * mScreenHeight / videoH;
                videoH = mScreenHeight;
                AppLog.d(TAG, "after videoW: " + videoW + "   after videoH: " + videoH);
            } else {
                AppLog.i(TAG, "aspect ratio is correct");
                videoW = mScreenWidth;
                videoH = mScreenHeight;
            }
        }
        AppLog.d(TAG, "new videoW: " + videoW + "   new videoH: " + videoH);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoW, videoH);
        // Centering spaces any leftover room evenly inside the RelativeLayout parent.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSurfaceView.setLayoutParams(lp);
    }

    /**
     * 定义计时器的任务，需要做的就是每隔1秒发一次消息
     */
    class ProgressTimerTask extends TimerTask {
        /**
         * Runs on the Timer thread; it only posts a message because views may only be changed on
         * the UI thread.
         */
        @Override
        public void run() {
            //这里执行线程任务处理,若要处理时间(setText)需要放到UI线程里，不然不会更新
            if (mMPlayer != null) {
                // While paused nothing is posted, so the last shown time stays.
                if (mMPlayer.isPlaying()) {
                    mHandleProgress.sendEmptyMessage(0);
                }
            }
        }
    }

    /**
     * Handler处理时间提示
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandleProgress = new Handler() {
        // The no-argument Handler binds to the looper of the thread that built this view, normally
        // the main thread.
        @Override
        public void handleMessage(Message msg) {
            AppLog.d(TAG, "mVideoTime is null: " + getRemainingTime());
            // A message can arrive after release; getRemainingTime then returns INIT_TIME_VALUE
            // instead of touching a null player.
            mVideoTime.setText(getRemainingTime());
        }
    };

    /**
     * 准备耗时操作
     */
    public void prepareAsync() {
        AppLog.d(TAG, "------ prepareAsync.");
        // There is no null check, so this throws after release or surfaceDestroyed.
        mMPlayer.prepareAsync();
    }

    /**
     * 播放
     */
    public void play() {
        AppLog.d(TAG, "------ play.");
        // Requires a prepared player; there is no null check.
        mMPlayer.start();
    }

    /**
     * 重复播放
     */
    public void replay(){
        AppLog.d(TAG, "------ replay.");
        // The seek acts only while playing; doPlay then rebuilds the player and starts from the
        // beginning either way.
        this.seekVideo(0);
        this.doPlay(0);
    }

    /**
     * 播放位置跳转
     */
    public void seekVideo(int process){
        AppLog.d(TAG, "------ seekTo.");
        if (mMPlayer != null) {
            if (mMPlayer.isPlaying()) {
                // A paused or stopped player is not moved.
                mMPlayer.seekTo(process);
            }
        }
    }
    /**
     * 暂停
     */
    public void pause() {
        AppLog.d(TAG, "------ pause.");
        if (mMPlayer != null) {
            if (mMPlayer.isPlaying()) {
                // Saved before pausing so the position reflects where playback stopped.
                currentPosition = this.getCurrentPosition();
                //暂停
                mMPlayer.pause();
            }
        }
    }

    /**
     * stop播放
     */
    public void stop() {
        AppLog.d(TAG, "------ stop.");
        if (mMPlayer != null) {
            if (mMPlayer.isPlaying()) {
                //停止播放,需要重新prepare
                mMPlayer.stop();
            }
        }
    }

    /**
     * 释放
     */
    public void release() {
        AppLog.d(TAG, "------ release.");
        if (mMPlayer != null) {
            // Nulling after release is what every null check elsewhere in this class relies on.
            mMPlayer.release();
            mMPlayer = null;
        }
    }

    /**
     * 获取当前播放时间
     * @return
     */
    private int getCurrentPosition() {
        // There is no null check; pause calls this only after checking mMPlayer.
        return this.mMPlayer.getCurrentPosition();
    }

    /**
     * 获取播放文件总时间
     * @return
     */
    @SuppressWarnings("unused")
    private int getDuration() {
        return this.mMPlayer.getDuration();
    }

    /**
     * 获取播放时间格式字符串
     * @return
     */
    private String getPlayedTime() {
        return getTimeFormatValue(mMPlayer.getCurrentPosition());
    }

    /**
     * 获取视频总时间格式字符串
     * @return
     */
    private String getTotalTime() {
        // Called from onPrepared, when a prepared player exists.
        return getTimeFormatValue(mMPlayer.getDuration());
    }

    /**
     * 获取剩余时间格式字符串
     * @return
     */
    private String getRemainingTime() {
        // Milliseconds left: duration 125000 with position 5000 leaves 120000, shown as
        // "00:02:00".
        return mMPlayer != null?getTimeFormatValue(
                mMPlayer.getDuration() - mMPlayer.getCurrentPosition()
                ):INIT_TIME_VALUE;
    }

    /**
     * 时间格式化
     * @param time
     * @return
     */
    private String getTimeFormatValue(long time) {
        // Converts milliseconds to hours, minutes modulo 60 and seconds modulo 60, each padded to
        // two digits: 3725000 ms gives 1, 2, 5, shown as "01:02:05"; 100 hours or more show three
        // digits.
        return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}",
                time / 1000L / 60L / 60L, time / 1000L / 60L % 60L, time / 1000L % 60L);
    }

    /**
     * 设置播放源Url
     * @param _url
     */
    public void setUrl(String _url){
        // Must be set before initViews or doPlay, since both parse it at once.
        mSrcUrl = _url;
    }

    /**
     * 自定义MediaPanelClosedListener
     */
    public interface OnMediaPanelClosedListener {
        /**
         * Fired from onCompletion, both when playback ends and when the source cannot be set.
         */
        void onMediaPanelClosed();
    }

    /**
     * 注册mPanelClosedListener
     * @param _listener
     */
    public void setOnMediaPanelClosedListener(OnMediaPanelClosedListener _listener){
        mPanelClosedListener = _listener;
    }
}
