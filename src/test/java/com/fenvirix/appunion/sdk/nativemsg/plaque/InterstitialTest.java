/*
 * Tests the image interstitial. loadAd fetches the ad and its big picture, then reports loaded or
 * one message per failure branch. showAd puts rootView into a dialog with the title, description,
 * icon and big image, and sizes it from the screen and the image. The close button dismisses the
 * dialog, and showing again moves the same rootView into a new dialog. load results and open
 * callbacks share one events list, so their order can be asserted together.
 */
package com.fenvirix.appunion.sdk.nativemsg.plaque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvirix.appunion.sdk.AdTestBase;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.libCore.API.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class InterstitialTest extends AdTestBase {
    private final List<String> events = new ArrayList<>();

    /**
     * Returns once the first load result arrives, whether it is "loaded" or a failure message.
     */
    private Interstitial load(String placement) throws Exception {
        Interstitial interstitial = new Interstitial(activity, placement);
        interstitial.loadAd(new Interstitial.InterstitialLoadListener() {
            public void onAdLoadFail(String msg) { events.add(msg); }

            public void onAdLoaded() { events.add("loaded"); }
        });
        waitFor(() -> !events.isEmpty());
        return interstitial;
    }

    @Test
    public void loadsShowsTheDialogAndCloses() throws Exception {
        Interstitial interstitial = load("plaque");
        assertEquals("[loaded]", events.toString());
        // The big picture is fully decoded during load, before showAd.
        assertEquals(1200, interstitial.imgBigBitmap.getWidth());
        Interstitial.InterstitialOpenListener listener = new Interstitial.InterstitialOpenListener() {
            public void onAdShow() { events.add("show"); }

            public void onAdClicked() { events.add("click"); }

            public void onAdError() { events.add("error"); }

            public void onAdClose() { events.add("close"); }
        };
        interstitial.showAd(activity, listener);
        // The icon is set after the dialog shows, so the test waits for its drawable as well.
        waitFor(() -> events.contains("show") && interstitial.imgIcon.getDrawable() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.findViewById(R.id.rl_plaque_container);
        assertEquals("Demo Plaque", ((TextView) root.findViewById(R.id.tv_tittle)).getText().toString());
        assertEquals("A static interstitial from the stand-in ad server", ((TextView) root.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(128, ((BitmapDrawable) ((ImageView) root.findViewById(R.id.img_icon)).getDrawable()).getBitmap().getWidth());
        assertEquals(interstitial.imgBigBitmap, ((BitmapDrawable) interstitial.imgBig.getDrawable()).getBitmap());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width is 9/10 of the shorter screen side; for example 1080 × 1920 gives 972. Height is
        // 54 dp plus the width scaled by 600/1200, here 54 dp + 486.
        int width = Math.min(dm.widthPixels, dm.heightPixels) * 9 / 10;
        assertEquals(width, interstitial.rootView.getLayoutParams().width);
        assertEquals(VigameUtils.dip2px(activity, 54) + width * 600 / 1200, interstitial.rootView.getLayoutParams().height);
        idle(1000);
        // After an idle, exactly one show report has been requested.
        assertEquals(1, requests("/report/show"));

        interstitial.close.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[loaded, show, close]", events.toString());

        // Shown again once closed: the view moves into the new dialog.
        interstitial.showAd(activity, listener);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        // The reshown rootView now belongs to the new dialog's window.
        assertEquals(again.getWindow().getDecorView(), interstitial.rootView.getRootView());
    }

    @Test
    public void eachFailureBranchHasItsMessage() throws Exception {
        // The "empty" placement is served with no ad members.
        serve("empty");
        serve("noimage", "\"renderType\":\"plaque\"");
        serve("badimage", "\"renderType\":\"plaque\",\"imgList\":[\"{base}/res/none.png\"]");
        // Branches in order: a placement of another render type, an empty result, a plaque with no
        // image URL, and an image URL that returns 404.
        String[][] cases = {{"native", "PlacementId is not plaque type"}, {"empty", "Interstitial return empty"},
                {"noimage", "Picture url is null"}, {"badimage", "Get picture failed"}};
        for (String[] c : cases) {
            events.clear();
            // Cleared before each case, so get(0) is this case's message.
            load(c[0]);
            assertEquals(c[1], events.get(0));
        }
    }
}
