/*
 * Tests RewardVideo end to end against ads served per placement. load builds an ad, records its
 * load callbacks into the shared events list and returns once the first outcome arrives. showAd
 * with the shared open listener then appends the playback callbacks to the same list, so each test
 * can check the full order from that one list. The first test follows one whole showing through
 * countdown, voice toggle and close. The other two check a load failure and a short button text.
 */
package com.fenvirix.appunion.sdk.nativemsg.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fenvirix.appunion.sdk.AdTestBase;
import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.libCore.API.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class RewardVideoTest extends AdTestBase {
    /**
     * Filled by both listeners in call order, so its toString gives the whole sequence, e.g.
     * "[loaded, show, start, finished, close]".
     */
    private final List<String> events = new ArrayList<>();

    private RewardVideo load(String placement) throws Exception {
        RewardVideo ad = new RewardVideo(activity, placement);
        ad.loadAd(new RewardVideo.RewardVideoListener() {
            public void onAdLoaded() { events.add("loaded"); }

            public void onAdLoadFail(String error) { events.add(error); }
        });
        // Returns once any event is in the list, success or failure, so callers check that first
        // event themselves.
        waitFor(() -> !events.isEmpty());
        return ad;
    }

    private final RewardVideo.RewardVideoOpenListener open = new RewardVideo.RewardVideoOpenListener() {
        public void onVideoStart() { events.add("start"); }

        public void onVideoFinished() { events.add("finished"); }

        public void onVideoError() { events.add("error"); }

        public void onAdClicked() { events.add("click"); }

        public void onVideoShow() { events.add("show"); }

        public void onAdClose() { events.add("close"); }
    };

    @Test
    public void countsDownForTheVideoThenCloses() throws Exception {
        RewardVideo ad = load("video");
        ad.showAd(open);
        VigameApiActivity adActivity = startAdActivity();
        assertEquals(6000, ad.countDownView.timeLength);
        assertEquals("更多", ad.tvBtn.getText().toString());
        waitFor(() -> events.contains("start"));
        ShadowMediaPlayer player = player(ad.ijkVideoView);
        // voiceOn is static and may carry over between tests, so the expected state after one
        // click is derived from it rather than fixed: voice on gives volume 0 and the off icon,
        // voice off gives volume 1 and the on icon.
        boolean voice = RewardVideo.voiceOn;
        ad.voiceSelector.performClick();
        assertEquals(voice ? 0f : 1f, player.getLeftVolume(), 0f);
        assertEquals(voice ? R.drawable.vigame_volume_off : R.drawable.vigame_volume_on,
                shadowOf(ad.voiceSelector.getDrawable()).getCreatedFromResId());

        waitFor(() -> events.contains("finished"));
        // The countdown must still be showing right after "finished" and must be gone after a
        // further 300 ms of idle time.
        assertEquals(View.VISIBLE, ad.countDownView.getVisibility());
        idle(300);
        assertEquals(View.GONE, ad.countDownView.getVisibility());
        ad.imgClose.performClick();
        // The short idle lets the close handling run before isFinishing is checked.
        idle(10);
        assertTrue(adActivity.isFinishing());
        assertEquals("[loaded, show, start, finished, close]", events.toString());
    }

    @Test
    public void aPlacementOfAnotherTypeFails() throws Exception {
        load("plaque");
        assertEquals("PlacementId is not reward video type", events.get(0));
    }

    @Test
    public void aButtonTextOfOneCharacterIsShownWhole() throws Exception {
        // The served ad carries a one-character buttonDesc, which must be shown as it is.
        serve("short", "\"renderType\":\"video\",\"buttonDesc\":\"看\",\"videoUrl\":\"{base}/res/video.mp4\"");
        RewardVideo ad = load("short");
        ad.showAd(open);
        assertEquals("看", ad.tvBtn.getText().toString());
    }
}
