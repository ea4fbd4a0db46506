/*
 * Checks the two countdown views. VigameCountDownView is styled from XML attributes, while
 * VigamePlaqueCountDownView has fixed styling. Both sweep progress from 0 to 360 degrees over the
 * set time length and show the remaining whole seconds as text. Time is advanced with
 * ShadowLooper.idleMainLooper, so progress and text can be asserted at chosen moments, and events
 * records the start and finish listener calls.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.libCore.API.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CountDownViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by both listeners; each test starts with a new instance, so the list begins empty.
     */
    private final List<String> events = new ArrayList<>();

    private final VigameCountDownView.CountDownTimerListener listener = new VigameCountDownView.CountDownTimerListener() {
        public void onStartCount() { events.add("start"); }

        public void onFinishCount() { events.add("finish"); }
    };

    @Test
    public void countDownViewIsStyledFromItsAttributesAndCounts() {
        // Colors are given as ARGB hex strings and sizes in px, so the expected values need no
        // density scaling.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.background_color, "#80000000").addAttribute(R.attr.border_color, "#FF00FF00")
                .addAttribute(R.attr.border_width, "4px").addAttribute(R.attr.text, "Go")
                .addAttribute(R.attr.text_size, "20px").addAttribute(R.attr.text_color, "#FFFF0000").build();
        VigameCountDownView view = new VigameCountDownView(context, attrs);
        assertEquals(0x80000000, view.circlePaint.getColor());
        assertEquals(0xFF00FF00, view.borderPaint.getColor());
        assertEquals(4f, view.borderPaint.getStrokeWidth(), 0f);
        assertEquals("Go", view.text);
        assertEquals(20f, view.textPaint.getTextSize(), 0f);
        assertEquals(0xFFFF0000, view.textPaint.getColor());

        view.setCountDownTimerListener(listener);
        // Setting the length already shows the seconds count, so "3" replaces the attribute text
        // "Go" before start.
        view.setTimeLength(3000);
        assertEquals("3", view.text);
        view.start();
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        // 750 of 3000 ms is a quarter, so 0.25 × 360 = 90 degrees, within 1 degree for tick
        // timing; about 2.25 s remain and the text shows "2".
        assertEquals(90f, view.progress, 1f);
        assertEquals("2", view.text);
        // 750 + 2300 = 3050 ms passes the 3000 ms length, so progress is exactly 360, finish fires
        // once and the last text shown stays "1".
        ShadowLooper.idleMainLooper(2300, TimeUnit.MILLISECONDS);
        assertEquals(360f, view.progress, 0f);
        assertEquals("1", view.text);
        assertEquals("[start, finish]", events.toString());
        // Setting the end text also sets the text size to 35.
        view.setEndText("跳过");
        assertEquals(35f, view.textPaint.getTextSize(), 0f);
    }

    @Test
    public void plaqueCountDownViewEndsOnSkipAndCanBeDriven() {
        VigamePlaqueCountDownView view = new VigamePlaqueCountDownView(context);
        assertEquals(VigamePlaqueCountDownView.BORDER_COLOR, view.borderPaint.getColor());
        assertEquals(35f, view.textPaint.getTextSize(), 0f);
        view.setCountDownTimerListener(new VigamePlaqueCountDownView.CountDownTimerListener() {
            public void onStartCount() { events.add("start"); }

            // Reads view.text at finish time, so the entry shows the text that replaces the count
            // when the countdown ends.
            public void onFinishCount() { events.add("finish " + view.text); }
        });
        view.setTimeLength(2000);
        view.start();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // 1500 of 2000 ms is three quarters, so 0.75 × 360 = 270 degrees, and the text shows "1".
        assertEquals(270f, view.progress, 1f);
        assertEquals("1", view.text);
        // 1500 + 600 = 2100 ms passes 2000, so the finish callback sees the end text.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("[start, finish 跳过]", events.toString());
        // Sets progress and text directly, without a running timer.
        view.setProgressAndText(120f, "3");
        assertEquals(120f, view.progress, 0f);
        assertEquals("3", view.text);
    }

    @Test
    public void bothViewsDrawOnlyTheLiveTextAndHaveASizeWithoutText() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.text, "Go").build();
        VigameCountDownView round = new VigameCountDownView(context, attrs);
        round.setTimeLength(3000);
        VigamePlaqueCountDownView plaque = new VigamePlaqueCountDownView(context, attrs);
        plaque.setTimeLength(3000);
        for (View view : new View[]{round, plaque}) {
            int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
            view.measure(exactly, exactly);
            view.layout(0, 0, 100, 100);
            List<String> drawn = new ArrayList<>();
            view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
                public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }

                public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                    drawn.add(text.subSequence(start, end).toString());
                }
            });
            assertEquals("[3]", drawn.toString());
        }
        // A measure spec of 0 is UNSPECIFIED with size 0, yet a view with no text set must still
        // measure a positive width.
        for (View view : new View[]{new VigameCountDownView(context), new VigamePlaqueCountDownView(context)}) {
            view.measure(0, 0);
            assertTrue(view.getMeasuredWidth() > 0);
        }
    }
}
