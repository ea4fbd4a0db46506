/*
 * Checks that loading a placement turns the server's JSON into NativeData objects with every field
 * set. The requested count caps the list: asking for 5 from the "native" placement gives its 2
 * ads, and asking for 1 gives one. An HTTP error or an "ads" member that is not a list makes load
 * fail with a message.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvirix.appunion.sdk.AdTestBase;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class NativeAdTest extends AdTestBase {
    @Test
    public void loadsEveryFieldOfEachAd() throws Exception {
        // Asks for more ads than the placement holds, so the result is the full list of 2.
        List<NativeData> ads = load("native", 5);
        assertEquals(2, ads.size());
        NativeData first = ads.get(0), second = ads.get(1);
        assertEquals("4001", first.getAdId());
        assertEquals(2, first.getType());
        assertEquals("imageMsg", first.getRenderType());
        assertEquals("Native One", first.getTittle());
        assertEquals("An image ad that opens a web page", first.getDesc());
        assertEquals(BASE + "/res/icon.png", first.getIconUrl());
        assertEquals(Arrays.asList(BASE + "/res/big.png"), first.getImgList());
        assertEquals("查看", first.getButtonDesc());
        assertEquals(BASE + "/res/landing.html", first.getOpenUrl());
        assertEquals("", first.param);
        assertEquals(BASE + "/report/show", first.getAdShowReportUrl());
        assertEquals(BASE + "/report/click", first.getAdClickReportUrl());
        assertNull(first.getPkgName());
        assertNull(first.getVideoUrl());
        assertNotNull(first.getLogo());
        assertEquals(1, second.getType());
        assertEquals("com.fenvirix.demo.game", second.getPkgName());
        assertEquals(BASE + "/res/demo.apk", second.getApkUrl());
        assertFalse(second.isInstalled());

        // The same placement with a count of 1 is trimmed to a single ad.
        assertEquals(1, load("native", 1).size());
        assertEquals(BASE + "/res/video.mp4", load("video", 1).get(0).getVideoUrl());
    }

    @Test
    public void failsOnHttpErrorOrABodyThatIsNoList() throws Exception {
        assertFailure("missing", "HTTP 404");
        // "ads" holds a number instead of a list, which must fail with "Ad data error".
        java.nio.file.Files.write(new java.io.File(data, "broken.json").toPath(), "{\"ads\":1}".getBytes());
        assertFailure("broken", "Ad data error");
    }

    /**
     * load reports a failure as an AssertionError that carries the message; if load succeeds, the
     * IllegalStateException is not caught and the test fails.
     */
    private void assertFailure(String placement, String part) throws Exception {
        try {
            load(placement, 1);
            throw new IllegalStateException("loaded");
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().contains(part));
        }
    }
}
