/*
 * Chains three ad formats, each load listener showing its ad once loaded and each close callback
 * starting the next format's load, so no two of these ads load or show at the same time. Only
 * onAdClose moves the chain on, so a load failure or an error callback stops it at that format.
 * The reward video's close sets the static allClosed flag, which outside code can poll. Every
 * callback prints one line naming the format and the callback.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.fenvirix.appunion.sdk.nativemsg.plaque.Interstitial;
import com.fenvirix.appunion.sdk.nativemsg.plaque.InterstitialVideo;
import com.fenvirix.appunion.sdk.nativemsg.video.RewardVideo;

/**
 * A host app's screen: loads and shows an Interstitial, then an InterstitialVideo, then a
 * RewardVideo, each once the one before is closed, and prints every callback it gets.
 */
public class ExampleActivity extends Activity {
    /**
     * Set only by the reward video's onAdClose, after all three ads were shown and closed in turn.
     * It is static, so it can be read without a reference to the activity, and nothing here resets
     * it.
     */
    public static boolean allClosed;

    /**
     * Here format is the ad format's name, not a format string: print("Interstitial", "onAdShow")
     * prints "Example: Interstitial onAdShow".
     */
    private static void print(String format, String callback) {
        System.out.println("Example: " + format + " " + callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Interstitial interstitial = new Interstitial(this, "plaque");
        interstitial.loadAd(new Interstitial.InterstitialLoadListener() {
            public void onAdLoadFail(String msg) { print("Interstitial", "onAdLoadFail " + msg); }

            public void onAdLoaded() {
                print("Interstitial", "onAdLoaded");
                // Showing happens only inside onAdLoaded, so an ad is never shown before its load
                // succeeded.
                interstitial.showAd(ExampleActivity.this, new Interstitial.InterstitialOpenListener() {
                    public void onAdShow() { print("Interstitial", "onAdShow"); }

                    public void onAdClicked() { print("Interstitial", "onAdClicked"); }

                    public void onAdError() { print("Interstitial", "onAdError"); }

                    public void onAdClose() {
                        print("Interstitial", "onAdClose");
                        // Starting the next load here, rather than in onCreate, is what keeps the
                        // formats from overlapping.
                        showInterstitialVideo();
                    }
                });
            }
        });
    }

    private void showInterstitialVideo() {
        final InterstitialVideo video = new InterstitialVideo(this, "plaqueVideo");
        video.loadAd(new InterstitialVideo.InterstitialVideoLoadListener() {
            public void onAdLoadFail(String msg) { print("InterstitialVideo", "onAdLoadFail " + msg); }

            public void onAdLoaded() {
                print("InterstitialVideo", "onAdLoaded");
                video.showInterstitial(new InterstitialVideo.InterstitialVideoOpenListener() {
                    public void onAdShow() { print("InterstitialVideo", "onAdShow"); }

                    public void onAdClicked() { print("InterstitialVideo", "onAdClicked"); }

                    public void onAdError() { print("InterstitialVideo", "onAdError"); }

                    public void onAdClose() {
                        print("InterstitialVideo", "onAdClose");
                        // Same hand-off as the interstitial: the reward video loads only after
                        // this video is closed.
                        showRewardVideo();
                    }
                });
            }
        });
    }

    private void showRewardVideo() {
        final RewardVideo reward = new RewardVideo(this, "video");
        reward.loadAd(new RewardVideo.RewardVideoListener() {
            public void onAdLoadFail(String error) { print("RewardVideo", "onAdLoadFail " + error); }

            public void onAdLoaded() {
                print("RewardVideo", "onAdLoaded");
                reward.showAd(new RewardVideo.RewardVideoOpenListener() {
                    public void onVideoStart() { print("RewardVideo", "onVideoStart"); }

                    public void onVideoFinished() { print("RewardVideo", "onVideoFinished"); }

                    public void onVideoError() { print("RewardVideo", "onVideoError"); }

                    public void onAdClicked() { print("RewardVideo", "onAdClicked"); }

                    public void onVideoShow() { print("RewardVideo", "onVideoShow"); }

                    public void onAdClose() {
                        print("RewardVideo", "onAdClose");
                        // The last step of the chain: nothing loads after the reward video.
                        allClosed = true;
                    }
                });
            }
        });
    }
}
