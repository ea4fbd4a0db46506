/*
 * Drives the video interstitial from load to close. After loading, showInterstitial plays the
 * video in the ad activity. The voice toggle changes the player volume and the icon. A tap starts
 * the app download, and the button text follows the download and the package-added broadcast. The
 * close button appears only after a countdown and finishes the activity. A second test checks that
 * a one-character button text is kept whole.
 */
package com.fenvirix.appunion.sdk.nativemsg.plaque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fenvirix.appunion.sdk.AdTestBase;
import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.libCore.API.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class InterstitialVideoTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();

    /**
     * Shows without checking the load result; events starts with "loaded" or the failure message.
     */
    private InterstitialVideo show(String placement) throws Exception {
        InterstitialVideo ad = new InterstitialVideo(activity, placement);
        ad.loadAd(new InterstitialVideo.InterstitialVideoLoadListener() {
            public void onAdLoadFail(String msg) { events.add(msg); }

            public void onAdLoaded() { events.add("loaded"); }
        });
        waitFor(() -> !events.isEmpty());
        ad.showInterstitial(new InterstitialVideo.InterstitialVideoOpenListener() {
            public void onAdShow() { events.add("show"); }

            public void onAdClicked() { events.add("click"); }

            public void onAdError() { events.add("error"); }

            public void onAdClose() { events.add("close"); }
        });
        return ad;
    }

    @Test
    public void playsClosesAfterTheCountdownAndFollowsTheDownload() throws Exception {
        InterstitialVideo ad = show("plaqueVideo");
        VigameApiActivity adActivity = startAdActivity();
        idle(1000);
        ShadowMediaPlayer player = player(ad.ijkVideoView);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Demo Game", ad.tvTittle.getText().toString());
        assertEquals("下载", ad.tvBtn.getText().toString());

        // voiceOn is static, so it carries over between ads and tests; the check toggles relative
        // to its current value rather than assuming one.
        boolean voice = InterstitialVideo.voiceOn;
        ad.voiceSelector.performClick();
        assertEquals(!voice, InterstitialVideo.voiceOn);
        // Voice turned off gives volume 0, and turned on gives 1.
        assertEquals(voice ? 0f : 1f, player.getLeftVolume(), 0f);
        assertEquals(voice ? R.drawable.vigame_volume_off : R.drawable.vigame_volume_on,
                shadowOf(ad.voiceSelector.getDrawable()).getCreatedFromResId());

        ad.rootView.performClick();
        // The click starts the download, and the button text changes once the download ends.
        waitFor(() -> "安装".equals(ad.tvBtn.getText().toString()));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.fenvirix.demo.game"));
        // Broadcasting the package as added switches the button to its open text.
        activity.sendBroadcast(added);
        idle(10);
        assertEquals("打开", ad.tvBtn.getText().toString());

        assertEquals(View.GONE, ad.imgClose.getVisibility());
        // The close button stays hidden until a 4-second idle has passed.
        idle(4000);
        assertEquals(View.VISIBLE, ad.imgClose.getVisibility());
        ad.imgClose.performClick();
        idle(10);
        assertTrue(adActivity.isFinishing());
        // A single click entry from the rootView tap, then close from the close button.
        assertEquals("[loaded, show, click, close]", events.toString());
    }

    @Test
    public void aButtonTextOfOneCharacterIsShownWhole() throws Exception {
        // A button text of one character must be shown unchanged.
        serve("short", "\"renderType\":\"plaqueVideo\",\"buttonDesc\":\"装\",\"videoUrl\":\"{base}/res/video.mp4\"");
        assertEquals("装", show("short").tvBtn.getText().toString());
    }
}
