package com.fenvirix.appunion.sdk.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.fenvirix.appunion.sdk.AdTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class IJKVideoViewTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();

    private final VideoViewListener listener = new VideoViewListener() {
        public void onVideoStartPlay() { events.add("start"); }

        public void onVideoFinish() { events.add("finish"); }

        public void onVideoDownloadFail() { events.add("downloadFail"); }

        public void onVideoDownloaded(String path) { events.add("downloaded"); }

        public void onVideoError(String msg) { events.add("error"); }

        public void onVideoPrepared() { events.add("prepared"); }
    };

    @Test
    public void playsWhileShownAndControlsThePlayer() throws Exception {
        IJKVideoView view = new IJKVideoView(activity);
        view.prepare("/sdcard/ad.mp4", listener, "videoMsg");
        idle(200);
        assertEquals("[prepared]", events.toString());
        assertEquals(6000, view.getDuration());
        ShadowMediaPlayer player = player(view);

        activity.setContentView(view);
        waitFor(() -> events.contains("start"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        view.setVisibility(View.INVISIBLE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        view.setVisibility(View.VISIBLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        view.setVolume(0.5f, 0.5f);
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        view.seekTo(5000);
        idle(1100);
        assertEquals("finish", events.get(events.size() - 1));

        view.stop();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(0, view.getDuration());
    }

    @Test
    public void aSourceThatCannotBePreparedIsAnError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        new IJKVideoView(activity).prepare("/sdcard/none.mp4", listener, "video");
        assertEquals("[error]", events.toString());
    }
}
