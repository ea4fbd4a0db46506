/*
 * Checks that VigameApiActivity shows the view stored with VigameUtils.setAdView full screen and
 * ignores the back key. It finishes only after VigameUtils.closeAdActivity sends its broadcast.
 * With no stored view, the activity finishes during setup.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fenvirix.appunion.sdk.VigameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VigameApiActivityTest {
    @Test
    public void showsTheAdViewFullScreenUntilTheFinishBroadcast() {
        View adView = new View(RuntimeEnvironment.getApplication());
        VigameUtils.setAdView(adView);
        ActivityController<VigameApiActivity> controller = Robolectric.buildActivity(VigameApiActivity.class).setup();
        assertTrue(adView.isShown());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().height);
        controller.get().onBackPressed();
        // Back must not close the ad page.
        assertFalse(controller.get().isFinishing());

        VigameUtils.closeAdActivity(RuntimeEnvironment.getApplication());
        // The close broadcast is delivered through the main looper, so the looper has to idle
        // before finishing can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // Runs the remaining lifecycle steps so the activity is torn down within the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void finishesAtOnceWithoutAnAdView() {
        // A null view makes the activity finish during setup.
        VigameUtils.setAdView(null);
        assertTrue(Robolectric.buildActivity(VigameApiActivity.class).setup().get().isFinishing());
    }
}
