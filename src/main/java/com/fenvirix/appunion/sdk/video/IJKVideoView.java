/*
 * Plays an ad video with an IjkMediaPlayer that draws onto a TextureView filling this FrameLayout.
 * prepare sets the URL, listener and adType and prepares asynchronously. start plays and polls on
 * a timer thread to report when playback has really begun. Visibility changes pause or restart
 * playback, and stop releases the player, texture view and surface. adType changes behaviour:
 * finished "videoMsg" and "plaqueVideo" videos are not restarted, and on older systems some types
 * start on attach. getCurrentProgress and stop are synchronized because the polling thread reads
 * the player while the UI thread may release it.
 */
package com.fenvirix.appunion.sdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * IJK播放器
 */
public class IJKVideoView extends FrameLayout {
    public String TAG = "IJKVideoView";

    public IjkMediaPlayer mMediaPlayer;
    public TextureView mTextureView;
    public VideoViewListener mListener;
    public Surface mSurface;
    /**
     * Set once the player reports completion; start then refuses to play again for "videoMsg" and
     * "plaqueVideo".
     */
    public boolean isVideoFinished = false;
    public String adType;
    /**
     * Cleared by stop before the player is released, so a completion arriving after stop does not
     * report onVideoFinish.
     */
    public boolean videoNotStop = true;
    /**
     * True after a VISIBLE visibility change and false after detach; together with isShown it
     * decides whether a start is reported.
     */
    public boolean isVisible = false;

    public IJKVideoView(@NonNull Context context) {
        this(context, null);
    }

    public IJKVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IJKVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Creates the player and texture view in the constructor, so both exist from construction
     * until stop clears them.
     */
    private void init() {
        Log.i(TAG, "init()");
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mTextureView = new TextureView(getContext());
        addView(mTextureView, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        mTextureView.setSurfaceTextureListener(mTextureListener);

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.i(TAG, "Attached To Window ");
                // The task cancels its timer on its first run, so despite the 100 ms period it runs
                // once, right away, on the timer thread, which then ends.
                Timer timer = new Timer();
                // 低版本系统上挂载后直接开始播放
                timer.schedule(new TimerTask() {
                    public void run() {
                        // On Android 5.1 and below, playback starts on attach unless adType is
                        // "plaqueVideo" or "video"; adType must already be set by prepare, since
                        // equals is called on it.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
                                && !adType.equals("plaqueVideo")
                                && !adType.equals("video")) {
                            Log.i(TAG, "Attached To Window start video");
                            start();
                        }
                        timer.cancel();
                    }
                }, 0, 100);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Only the flag changes; playback itself is not paused on detach.
                isVisible = false;
                Log.i(TAG, "addOnAttachStateChangeListener,Detached From Window ");
            }
        });
    }

    @Override
    public void addOnAttachStateChangeListener(View.OnAttachStateChangeListener listener) {
        super.addOnAttachStateChangeListener(listener);
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.INVISIBLE) {
            Log.i(TAG, "onVisibilityChanged = INVISIBLE,pause video");
            pause();
        } else if (visibility == View.VISIBLE) {
            Log.i(TAG, "onVisibilityChanged = VISIBLE,start video");
            isVisible = true;
            start();
        } else {
            Log.i(TAG, "onVisibilityChanged = GONE");
        }
    }

    /**
     * Returns the texture view's current picture; it needs to run before stop, which clears
     * mTextureView.
     */
    public Bitmap decodeFrame() {
        return mTextureView.getBitmap();
    }

    //获得视频长度
    public long getDuration() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }
        return 0;
    }

    //获得当前播放位置
    // Synchronized with stop(), because the polling timer thread calls it.
    public synchronized long getCurrentProgress() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Resets the player first, so one view can take a new URL. Preparation runs asynchronously and
     * ends in onVideoPrepared or onVideoError. An exception from reset or setDataSource is
     * reported through onVideoError with its message.
     */
    public void prepare(String url, VideoViewListener listener, String adType) {
        mListener = listener;
        this.adType = adType;
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Log.i(TAG, "video prepared,duration:" + mMediaPlayer.getDuration());
                    mListener.onVideoPrepared();
                }
            });
            mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                    mListener.onVideoError("setOnErrorListener,what=" + what + ",extra=" + extra);
                    Log.i(TAG, "what=" + what + ",extra=" + extra);
                    return false;
                }
            });
            mMediaPlayer.prepareAsync();

        } catch (Exception ex) {
            mListener.onVideoError(ex.getMessage());
        }
    }

    /**
     * Every call registers the completion listener again and starts a new polling timer, which
     * ends once the start is seen or the player is stopped.
     */
    public void start() {
        // For "videoMsg" and "plaqueVideo", a video that has already completed is not played
        // again.
        if ((adType.equals("videoMsg") || adType.equals("plaqueVideo"))
                && isVideoFinished) {
            return;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    Log.i(TAG, "Video completed");
                    if (videoNotStop) {
                        mListener.onVideoFinish();
                    }
                    isVideoFinished = true;
                }
            });
            // Polls every 10 ms until playback has passed 10 ms. It then reports the start once on
            // the UI thread and stops polling. A stopped player ends the polling too.
            Timer timerShow = new Timer();//定时查看当前播放状态
            timerShow.schedule(new TimerTask() {
                public void run() {
                    if (mMediaPlayer == null) {
                        timerShow.cancel();
                    } else if (getCurrentProgress() > 10) {
                        // The report runs on the UI thread and only if the view is visible or
                        // shown at that moment; otherwise it is dropped for this start, since the
                        // timer is cancelled either way.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (isVisible || isShown()) {
                                    if (mListener != null) {
                                        mListener.onVideoStartPlay();
                                    }
                                    Log.i(TAG, "onVideoStartPlay");
                                }
                            }
                        });
                        timerShow.cancel();
                    }
                }
            }, 0, 10);
            mMediaPlayer.start();
            Log.i(TAG, "start Video");
        }
    }

    /**
     * Pause, like setVolume and seekTo below, does nothing once stop has released the player.
     */
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void setVolume(float l, float r) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(l, r);
        }
    }

    public void seekTo(long curDuration) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(curDuration);
        }
    }

    /**
     * 停止视频播放、销毁所有用到的相关资源
     */
    public synchronized void stop() {
        if (mMediaPlayer != null) {
            videoNotStop = false;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (mTextureView != null) {
                mTextureView.setSurfaceTextureListener(null);
                mTextureView.destroyDrawingCache();
                mTextureView = null;
                mTextureListener = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            destroyDrawingCache();
        }
    }

    /**
     * Read straight from the player, so these two need it to exist; after stop it is null.
     */
    public int getMediaHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    public int getMediaWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    /**
     * Like prepare, but keeps the listeners and adType already set; an exception is only printed
     * and is not reported to the listener.
     */
    public void reset(String url) {
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Surface is created whenever the texture becomes available, releasing the one before. It
     * is bound to the player only if the player still exists.
     */
    public TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i(TAG, "onSurfaceTextureAvailable");
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = new Surface(surfaceTexture);
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(mSurface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself; mSurface is
            // released on the next onSurfaceTextureAvailable or by stop.
            Log.i(TAG, "onSurfaceTextureDestroyed");
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

        }
    };

}
