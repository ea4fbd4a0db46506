/*
 * Checks that setting a video listener on a video ad downloads and prepares the video. Success
 * reports "loaded" and puts an IJKVideoView into the media view. A listener set later gets the
 * stored result at once. A download that fails with HTTP 404, or a player that cannot prepare, is
 * reported as failed, and the next load requests the file again instead of reusing it.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvirix.appunion.sdk.AdTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadTest extends AdTestBase {
    /**
     * Shared by every listener from recorder(), so entries from several ads collect in one list.
     */
    private final List<String> events = new ArrayList<>();

    private NativeAd.NativeAdVideoListener recorder() {
        return new NativeAd.NativeAdVideoListener() {
            public void onVideoLoaded() { events.add("loaded"); }

            public void onVideoLoadFailed(String msg) { events.add("failed " + msg); }

            public void onVideoPlayStart() { events.add("start"); }

            public void onVideoPlayFinish() { events.add("finish"); }

            public void onVideoPlayError(String msg) { events.add("error"); }
        };
    }

    @Test
    public void downloadsAndPreparesTheVideoAndReplaysItToALateListener() throws Exception {
        NativeData ad = load("video", 1).get(0);
        ad.setVideoListener(recorder());
        waitFor(() -> !events.isEmpty());
        assertEquals("[loaded]", events.toString());
        assertTrue(ad.getMediaView().getChildAt(0) instanceof com.fenvirix.appunion.sdk.video.IJKVideoView);

        events.clear();
        // Asserted without waiting: a listener set after loading is told "loaded" synchronously.
        ad.setVideoListener(recorder());
        assertEquals("[loaded]", events.toString());
    }

    @Test
    public void aFailedDownloadOrPrepareIsReportedAndTheNextLoadDownloadsAgain() throws Exception {
        serve("gone", "\"renderType\":\"video\",\"videoUrl\":\"{base}/res/none.mp4\"");
        load("gone", 1).get(0).setVideoListener(recorder());
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).contains("HTTP 404"));
        load("gone", 1).get(0).setVideoListener(recorder());
        waitFor(() -> events.size() == 2);
        // Two requests for the same missing file show that a failed download is not cached.
        assertEquals(2, requests("/res/none.mp4"));

        events.clear();
        // Leaves the shadow player with no media info for any source, so the test expects
        // preparation to fail even though the download succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        load("video", 1).get(0).setVideoListener(recorder());
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("failed"));
        load("video", 1).get(0).setVideoListener(recorder());
        waitFor(() -> events.size() == 2);
        // The file is fetched again after a failed prepare.
        assertEquals(2, requests("/res/video.mp4"));
    }
}
