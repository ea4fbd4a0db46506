package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.libCore.API.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/**
 * Runs the example: starts the stand-in ad server, then ExampleActivity under Robolectric. It does
 * Android's part (starts the activity the SDK asks for, gives the player the video's media info,
 * moves the clock on) and the user's part (taps each close button once it shows).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(new File("stubs/adserver/data"), 18080);
        server.start();
        // The stand-in's video.mp4 runs 6 s.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(6000, 100));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        ActivityController<VigameApiActivity> adActivity = null;
        Dialog tapped = null;
        // At most 90 s of the simulated clock, in 50 ms steps.
        for (int step = 0; step < 1800 && !ExampleActivity.allClosed; step++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && VigameApiActivity.class.getName().equals(started.getComponent().getClassName())) {
                adActivity = Robolectric.buildActivity(VigameApiActivity.class, started).setup();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != tapped && dialog.isShowing() && step % 20 == 0) {
                tapped = dialog;
                dialog.findViewById(R.id.img_close).performClick();
            }
            if (adActivity != null) {
                Activity activity = adActivity.get();
                View close = activity.findViewById(R.id.img_close);
                if (activity.isFinishing()) {
                    adActivity.pause().stop().destroy();
                    adActivity = null;
                } else if (close != null && close.isShown() && step % 20 == 0) {
                    close.performClick();
                }
            }
        }
        server.stop();
        System.out.println("Example: stand-in got " + server.requests.size() + " requests, show reports: "
                + server.requests.stream().filter(r -> r.startsWith("/report/show")).count());
    }
}
