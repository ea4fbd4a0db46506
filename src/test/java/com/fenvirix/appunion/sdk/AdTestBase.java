package com.fenvirix.appunion.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.fenvirix.appunion.sdk.nativemsg.DownLoader;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.fenvirix.appunion.sdk.video.IJKVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Base of the tests: the stand-in ad server on the manifest's 127.0.0.1:18080, serving a copy of
 * stubs/adserver/data and the placements a test writes; a host activity; a clock that moves on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    public static final String BASE = "http://127.0.0.1:18080";
    protected File data;
    protected AdServer server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        data = Files.createTempDirectory("ads").toFile();
        for (File file : new File("stubs/adserver/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        server = new AdServer(data, 18080);
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 100));
        // The SDK's singleton outlives a test's application: it starts each test with no downloads
        // and registers its package receiver anew.
        for (Field field : DownLoader.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(DownLoader.getInstance()) instanceof Map) ((Map<?, ?>) field.get(DownLoader.getInstance())).clear();
        }
        Field receiver = DownLoader.class.getDeclaredField("mPackageReceiver");
        receiver.setAccessible(true);
        receiver.set(DownLoader.getInstance(), null);
        File[] cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vigame").listFiles();
        for (int i = 0; cached != null && i < cached.length; i++) cached[i].delete();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves the placement's ad list; each ad is the given JSON members plus the report URLs. */
    protected void serve(String placement, String... ads) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String ad : ads) {
            json.append(json.length() > 1 ? "," : "").append("{\"adShowReportUrl\":\"{base}/report/show\","
                    + "\"adClickReportUrl\":\"{base}/report/click\",").append(ad).append("}");
        }
        Files.write(new File(data, placement + ".json").toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Moves the clock and the main looper on until the condition holds (at most 10 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Loads the placement through NativeAd and returns the ads, or fails with loadFailed's message. */
    protected List<NativeData> load(String placement, int count) throws Exception {
        final Object[] result = new Object[1];
        new NativeAd(activity, placement).loadAd(count, new NativeAd.NativeAdLoadListener() {
            public void loadSuccess(List<NativeData> list) { result[0] = list; }

            public void loadFailed(String msg) { result[0] = msg; }
        });
        waitFor(() -> result[0] != null);
        if (result[0] instanceof String) throw new AssertionError(result[0]);
        return (List<NativeData>) result[0];
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Does Android's part: starts the VigameApiActivity that the SDK asked for. */
    protected static VigameApiActivity startAdActivity() {
        Intent intent = nextStarted();
        assertEquals(VigameApiActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VigameApiActivity.class, intent).setup().get();
    }

    /** The simulated player behind an IJKVideoView's IjkMediaPlayer stand-in. */
    protected static ShadowMediaPlayer player(IJKVideoView view) throws Exception {
        Field player = IjkMediaPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(view.mMediaPlayer));
    }

    protected long requests(String prefix) {
        return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }
}
