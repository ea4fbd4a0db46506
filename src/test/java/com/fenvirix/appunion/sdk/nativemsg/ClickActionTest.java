/*
 * Tests what a loaded native ad does when its registered view is tapped, for each value of the
 * ad's "type" member. It covers show and click reports, APK download and install, opening an
 * installed app, a web page in the ad activity or inside the ad view, a market page, a deep link
 * with a fallback page and a drawing activity. show() serves the given JSON members under the
 * "click" placement, loads one ad, records every download and interaction callback into events and
 * attaches the view to the activity; tap() then clicks the view. Tests assert the order of events,
 * request counts on the test server and the intents that get started.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvirix.appunion.sdk.AdTestBase;
import com.fenvirix.appunion.sdk.Md5Utils;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.icon.IconDrawActivity;
import com.fenvirix.appunion.sdk.video.MyWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClickActionTest extends AdTestBase {
    /**
     * Package name used both as the ad's pkgName and as the package that install() registers with
     * the shadow package manager.
     */
    private static final String GAME = "com.fenvirix.demo.game";
    /**
     * Shared log for all callbacks of all ads shown in one test; it is not cleared by show(), so
     * indexes such as events.get(5) count entries from earlier taps too.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * View of the most recent show(); tap() always clicks this one, so after a second show() the
     * first ad can no longer be tapped.
     */
    private FrameLayout root;

    /** Loads one ad of the given JSON members, registers a view for it and shows the view. */
    private NativeData show(String json) throws Exception {
        serve("click", json);
        NativeData ad = load("click", 1).get(0);
        root = new FrameLayout(activity);
        // Progress is logged as "N%", so a download that reports only completion adds a single
        // "100%" entry between "start" and "finish".
        ad.setDownLoadListener(new NativeAd.NativeAdDownloadListener() {
            public void onDownloadStart() { events.add("start"); }

            public void onDownloadFinish() { events.add("finish"); }

            public void onDownloading(int progress) { events.add(progress + "%"); }

            public void onDownloadFailed(String msg) { events.add("failed " + msg); }

            public void onInstalled(String packageName) { events.add("installed " + packageName); }
        });
        // The tests expect registering and attaching the view to add "show" as the first entry,
        // before any tap.
        ad.registerView(root, new NativeAd.NativeAdInteractionListener() {
            public void onShow() { events.add("show"); }

            public void onClick() { events.add("click"); }

            public void onError() { events.add("error"); }
        });
        activity.setContentView(root);
        // The short idle runs the work posted while attaching, so the show callback and show
        // report have started before the caller taps.
        idle(10);
        return ad;
    }

    private void tap() {
        root.performClick();
        idle(10);
    }

    /**
     * Registers both a PackageInfo and a launcher ResolveInfo, so the ad sees the package as
     * installed and a launch lookup resolves to packageName + ".Main"; tests assert that class
     * name to tell that the app was opened rather than downloaded.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        // The resolve info is keyed on a MAIN/LAUNCHER intent limited to this package, so only
        // lookups for this package match it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    @Test
    public void reportsTheShowOnceAndTheFirstTapOnly() throws Exception {
        // Two taps must give two onClick callbacks but only one click report, and the show report
        // must be sent once.
        show("\"adId\":\"7\",\"type\":0,\"imgList\":[\"{base}/res/big.png\"]");
        tap();
        tap();
        // After both counts reach 1, the extra 500 ms idle gives a second click report time to
        // arrive before the exact count is asserted.
        waitFor(() -> requests("/report/click") == 1 && requests("/report/show") == 1);
        idle(500);
        assertEquals("[show, click, click]", events.toString());
        assertEquals(1, requests("/report/click"));
        String report = server.requests.stream().filter(r -> r.startsWith("/report/show")).findFirst().get();
        // Expects id from adId 7, a pid, a digits-only t and source equal to the MD5 of the first
        // image URL with {base} expanded, for example Md5Utils.encode(BASE + "/res/big.png").
        assertTrue(report, report.matches("/report/show\\?id=7&pid=10001&t=\\d+&source="
                + Md5Utils.encode(BASE + "/res/big.png")));

        // The only image URL is empty, so the test expects the show report's source to be the MD5
        // of the video URL instead.
        show("\"type\":0,\"imgList\":[\"\"],\"videoUrl\":\"{base}/res/v.mp4\"");
        waitFor(() -> requests("/report/show") == 2);
        assertTrue(server.requests.get(server.requests.size() - 1).endsWith(Md5Utils.encode(BASE + "/res/v.mp4")));
    }

    @Test
    public void downloadsInstallsAndOpensTheApp() throws Exception {
        show("\"type\":1,\"pkgName\":\"" + GAME + "\",\"apkUrl\":\"{base}/res/demo.apk\"");
        tap();
        tap();
        // Checked right after the second tap, while the first download is still running: the toast
        // is shown and onClick fires again, but no second request follows.
        assertEquals("下载中", ShadowToast.getTextOfLatestToast());
        waitFor(() -> events.contains("finish"));
        // Expected order: show, first tap's click, download start, second tap's click, then
        // progress and finish.
        assertEquals("[show, click, start, click, 100%, finish]", events.toString());
        assertEquals(1, requests("/res/demo.apk"));
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the granted content URI through the resolver must give the same number of bytes
        // as demo.apk in the data directory.
        try (InputStream apk = activity.getContentResolver().openInputStream(installer.getData())) {
            assertEquals(new java.io.File(data, "demo.apk").length(), apk.readAllBytes().length);
        }

        // Cleared so the install phase starts from an empty log.
        events.clear();
        install(GAME);
        // The ad listens for the package-added broadcast, reports "installed GAME", and the next
        // tap launches the app.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        idle(10);
        tap();
        assertEquals(GAME + ".Main", nextStarted().getComponent().getClassName());
        // Removing the package is reported through onDownloadFailed with "App uninstalled".
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
        idle(10);
        assertEquals("[installed " + GAME + ", click, failed App uninstalled]", events.toString());
    }

    @Test
    public void aFailedDownloadIsTriedAgainAndAnInstalledAppOpensAtOnce() throws Exception {
        show("\"type\":1,\"apkUrl\":\"{base}/res/none.apk\"");
        tap();
        // Four entries: show, click, start and the failure that carries "HTTP 404".
        waitFor(() -> events.size() == 4);
        assertTrue(events.get(3), events.get(3).startsWith("failed") && events.get(3).contains("HTTP 404"));
        tap();
        waitFor(() -> requests("/res/none.apk") == 2);
        // Index 4 is the second tap's click, so index 5 must be a fresh start, proving that a
        // failed download is retried.
        assertEquals("start", events.get(5));

        install(GAME);
        show("\"type\":1,\"pkgName\":\"" + GAME + "\",\"apkUrl\":\"{base}/res/demo.apk\"");
        tap();
        assertEquals(GAME + ".Main", nextStarted().getComponent().getClassName());
        // No APK request at all: when pkgName is already installed, a tap launches the app before
        // any download.
        assertEquals(0, requests("/res/demo.apk"));
    }

    @Test
    public void opensTheWebPageInTheAdActivityOrInsideAVideoAd() throws Exception {
        show("\"type\":2,\"renderType\":\"imageMsg\",\"openUrl\":\"{base}/res/landing.html\"");
        tap();
        // For an "imageMsg" ad, the web page goes into the view held by VigameUtils and is shown
        // through VigameApiActivity.
        VigameApiActivity adActivity = startAdActivity();
        ViewGroup page = (ViewGroup) VigameUtils.getAdView();
        assertEquals(BASE + "/res/landing.html", shadowOf((MyWebView) page.getChildAt(0)).getLastLoadedUrl());
        // Child 1 is the close control: clicking it detaches the page and finishes the ad
        // activity.
        page.getChildAt(1).performClick();
        idle(10);
        assertNull(page.getParent());
        assertTrue(adActivity.isFinishing());

        show("\"type\":2,\"renderType\":\"video\",\"openUrl\":\"{base}/res/landing.html\",\"videoUrl\":\"{base}/res/video.mp4\"");
        tap();
        // For a "video" ad, no activity is started; the page is added inside the ad's own view as
        // child 0 of root.
        assertNull(nextStarted());
        ViewGroup inside = (ViewGroup) root.getChildAt(0);
        assertTrue(inside.getChildAt(0) instanceof MyWebView);
        inside.getChildAt(1).performClick();
        assertNull(inside.getParent());
    }

    @Test
    public void runsTheOtherClickActionsByType() throws Exception {
        ShadowLog.clear();
        // Type 3 uses param as the app id and openUrl as the target; the test checks for a log
        // line with that app id under the given tag.
        show("\"type\":3,\"param\":\"wx123\",\"openUrl\":\"gh_abc\"");
        tap();
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").get(0).msg.contains("appId = wx123"));
        ShadowLog.clear();
        // With an empty openUrl, no log line is written under that tag.
        show("\"type\":3,\"param\":\"wx123\",\"openUrl\":\"\"");
        tap();
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").isEmpty());

        show("\"type\":4,\"param\":\"com.market\",\"openUrl\":\"" + GAME + "\"");
        tap();
        Intent market = nextStarted();
        // Type 4 opens a market details page for openUrl in the store package given by param.
        assertEquals("market://details?id=" + GAME, market.getDataString());
        assertEquals("com.market", market.getPackage());

        install(GAME);
        // Type 5 launches the installed app named by openUrl.
        show("\"type\":5,\"openUrl\":\"" + GAME + "\"");
        tap();
        assertEquals(GAME + ".Main", nextStarted().getComponent().getClassName());

        // Type 6 first starts the deep link in openUrl and falls back to the web page in param.
        show("\"type\":6,\"renderType\":\"imageMsg\",\"openUrl\":\"game://play\",\"param\":\"{base}/res/landing.html\"");
        tap();
        assertEquals("game://play", nextStarted().getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        tap();
        assertWebPage(BASE + "/res/landing.html");
        shadowOf(activity.getApplication()).checkActivities(false);

        show("\"type\":7,\"openUrl\":\"{base}/res/landing.html\"");
        tap();
        // Builds IconDrawActivity from the started intent, so it reads the URL that the type 7
        // click put into the intent.
        IconDrawActivity draw = Robolectric.buildActivity(IconDrawActivity.class, nextStarted()).setup().get();
        assertEquals(BASE + "/res/landing.html", shadowOf(draw.mWebView).getLastLoadedUrl());

        // Type 8 with a JSON param still opens openUrl in the ad activity.
        show("\"type\":8,\"renderType\":\"imageMsg\",\"param\":\"{'id':'1'}\",\"openUrl\":\"{base}/res/landing.html\"");
        tap();
        assertWebPage(BASE + "/res/landing.html");
    }

    /**
     * Starts the ad activity and checks the URL that the web view in child 0 of the shared ad view
     * last loaded.
     */
    private void assertWebPage(String url) {
        startAdActivity();
        assertEquals(url, shadowOf((MyWebView) ((ViewGroup) VigameUtils.getAdView()).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void destroyAdDropsTheDataAndTheDownloadListener() throws Exception {
        // Ad without pkgName; destroyAd must null its data and stop later broadcasts from reaching
        // its listeners.
        NativeData ad = show("\"type\":1,\"tittle\":\"t\",\"apkUrl\":\"{base}/res/demo.apk\"");
        tap();
        waitFor(() -> events.contains("finish"));
        ad.destroyAd();
        assertNull(ad.getTittle());
        assertNull(ad.getApkUrl());
        events.clear();
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        idle(10);
        // No "installed" entry after the broadcast: the test expects the destroyed ad to drop its
        // download listener.
        assertTrue(events.isEmpty());
    }
}
