/*
 * Tests IJKVideoView on Robolectric's ShadowMediaPlayer, with a listener that turns each callback
 * into a word in the shared events list. prepare alone only reports "prepared". Playback starts
 * once the view is attached with setContentView, pauses and resumes with visibility, and ends with
 * "finish" after a seek near the end. stop puts the player in END and zeroes the duration. The
 * other tests check that stop ends the timer threads, that reset prepares a second source, and
 * that a source with no media info gives an error.
 */
package com.fenvirix.appunion.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fenvirix.appunion.sdk.AdTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        // Preparation is asynchronous, so 200 ms of idle time is needed before "prepared" appears.
        idle(200);
        assertEquals("[prepared]", events.toString());
        assertEquals(6000, view.getDuration());
        ShadowMediaPlayer player = player(view);

        // Playback begins only after the view is attached, which is why "start" is awaited here
        // and not after prepare.
        activity.setContentView(view);
        waitFor(() -> events.contains("start"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        view.setVisibility(View.INVISIBLE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        view.setVisibility(View.VISIBLE);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        view.setVolume(0.5f, 0.5f);
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        // Seeking to 5000 of the 6000 ms duration leaves 1000 ms, so 1100 ms of idle time passes
        // the end and the last event must be "finish".
        view.seekTo(5000);
        idle(1100);
        assertEquals("finish", events.get(events.size() - 1));

        view.stop();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(0, view.getDuration());
    }

    @Test
    public void stoppingBeforePlaybackEndsThePlayersTimers() throws Exception {
        // Counts the "Timer-" threads already alive, so threads left by other tests do not fail
        // this one.
        long before = timerThreads();
        IJKVideoView view = new IJKVideoView(activity);
        view.prepare("/sdcard/ad.mp4", listener, "videoMsg");
        idle(200);
        activity.setContentView(view);
        view.stop();
        // Polls up to 100 times at 10 ms, about one second, because a cancelled Timer's thread
        // ends on its own shortly after rather than at once.
        for (int i = 0; i < 100 && timerThreads() > before; i++) Thread.sleep(10);
        assertTrue(timerThreads() <= before);
    }

    private static long timerThreads() {
        // Matches the default names that java.util.Timer gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void resetPreparesTheNewSource() throws Exception {
        IJKVideoView view = new IJKVideoView(activity);
        view.prepare("/sdcard/a.mp4", listener, "video");
        idle(200);
        view.reset("/sdcard/b.mp4");
        idle(200);
        // Each source reports its own "prepared", so the list holds two.
        assertEquals("[prepared, prepared]", events.toString());
        assertEquals(DataSource.toDataSource("/sdcard/b.mp4"), player(view).getDataSource());
    }

    @Test
    public void aSourceThatCannotBePreparedIsAnError() {
        // Media info is null for every source here, so preparation cannot succeed. Since the
        // assertion runs without idle time, the error has to arrive within prepare itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        new IJKVideoView(activity).prepare("/sdcard/none.mp4", listener, "video");
        assertEquals("[error]", events.toString());
    }
}
