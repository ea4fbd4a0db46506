/*
 * Wraps one IJKVideoView filling the frame and forwards prepare, start, stop and volume calls to
 * it.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.widget.FrameLayout;

import com.fenvirix.appunion.sdk.video.IJKVideoView;
import com.fenvirix.appunion.sdk.video.VideoViewListener;

/**
 * The video of an ad: a FrameLayout whose child 0 is the IJKVideoView that plays it.
 */
public class MediaView extends FrameLayout {
    public IJKVideoView mVideoView;

    public MediaView(Context context) {
        super(context);
        mVideoView = new IJKVideoView(context);
        addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void prepare(String path, VideoViewListener listener, String renderType) {
        mVideoView.prepare(path, listener, renderType);
    }

    public void startVideo() {
        mVideoView.start();
    }

    /**
     * Only stops playback; the video view stays attached as child 0.
     */
    public void destroy() {
        mVideoView.stop();
    }

    public void setVoiceOpen(boolean open) {
        // Muting sets both channel volumes to 0 instead of stopping playback.
        mVideoView.setVolume(open ? 1f : 0f, open ? 1f : 0f);
    }
}
