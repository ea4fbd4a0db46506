/*
 * Draws the same round countdown badge as the plain countdown view, but with a smaller default
 * text size of 35. Each tick is logged, and the text is set to "跳过" when the countdown finishes.
 * Besides the timer driven by setTimeLength and start, setProgressAndText lets a caller set the
 * arc and the text directly. Detaching the view cancels any running timer, so a finished or
 * removed badge no longer calls its listener.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.libCore.API.R;

public class VigamePlaqueCountDownView extends View {
    public static final String TAG = VigamePlaqueCountDownView.class.getSimpleName();

    public static final int BACKGROUND_COLOR = 0x50555555;
    public static final float BORDER_WIDTH = 5;
    public static final int BORDER_COLOR = 0xff6adbfe;
    public static final float TEXT_SIZE = 35;
    public static final int TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Used when no text attribute is given; wrap-content measurement is based on this string.
     */
    public String TEXT = "";

    public int backgroundColor;
    public float borderWidth;
    public int borderColor;
    public String text;
    public float textSize;
    public int textColor;

    public Paint circlePaint;
    public Paint borderPaint;
    public TextPaint textPaint;
    /**
     * Arc sweep in degrees; 0 shows no border and 360 shows a full ring.
     */
    public float progress = 0;
    public StaticLayout staticLayout;

    /**
     * Countdown length in milliseconds, 5000 by default.
     */
    public long timeLength = 5000;
    public CountDownTimer mCountDownTimer = null;
    public CountDownTimerListener listener;

    public VigamePlaqueCountDownView(Context context) {

        this(context, null);
    }

    public VigamePlaqueCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With null attrs, every value below falls back to its constant.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ApiCountDownView);
        backgroundColor = ta.getColor(R.styleable.ApiCountDownView_background_color, BACKGROUND_COLOR);
        borderWidth = ta.getDimension(R.styleable.ApiCountDownView_border_width, BORDER_WIDTH);
        borderColor = ta.getColor(R.styleable.ApiCountDownView_border_color, BORDER_COLOR);
        text = ta.getString(R.styleable.ApiCountDownView_text);
        if (text == null)
            text = TEXT;
        textSize = ta.getDimension(R.styleable.ApiCountDownView_text_size, TEXT_SIZE);
        textColor = ta.getColor(R.styleable.ApiCountDownView_text_color, TEXT_COLOR);
        // The TypedArray is recycled only after every attribute has been read.
        ta.recycle();

        init();
    }

    private void init() {
        //背景画笔初始化
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setColor(backgroundColor);
        circlePaint.setStyle(Paint.Style.FILL);

        //字体画笔初始化
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        //边框画笔初始化
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);


        // The layout only sizes the view; onDraw draws the live text. It is measured once from the
        // construction-time text. Later text changes do not resize wrap-content measurement.
        int textWidth = (int) textPaint.measureText(text);
        // Using the text's own width as the layout width keeps it to a single line.
        staticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // This is the shorter side, which is used as the circle's diameter; an 80 by 120 view gets
        // a circle of radius 40 centred at (40, 60).
        int radius = Math.min(width, height);
        canvas.drawCircle(width / 2, height / 2, radius / 2, circlePaint);

        RectF rectF;
        // The rectangle is inset by half the border width so that the stroke is not clipped. For
        // 80 by 120 with a border of 5, the else branch gives (2.5, 22.5, 77.5, 97.5).
        if (width > height) {
            rectF = new RectF(width / 2 - radius / 2 + borderWidth / 2f, 0 + borderWidth / 2f, width / 2 + radius / 2 - borderWidth / 2f, height - borderWidth / 2f);
        } else {
            rectF = new RectF(0 + borderWidth / 2f, height / 2 - radius / 2 + borderWidth / 2f, width - borderWidth / 2f, height / 2 - borderWidth / 2f + radius / 2);
        }
        // The arc starts at the top of the circle (-90 degrees) and sweeps clockwise by progress.
        canvas.drawArc(rectF, -90, progress, false, borderPaint);
        // Adding half the text size and subtracting the descent puts the baseline so that the text
        // sits near the vertical centre.
        canvas.drawText(text, width / 2, height / 2 - textPaint.descent() + (textPaint.getTextSize() / 2), textPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = measureWidthSize;
        if (measureWidthMode != MeasureSpec.EXACTLY) {
            // At least one line high, so an empty or one-digit text still leaves room for the
            // circle.
            width = Math.max(staticLayout.getWidth(), staticLayout.getHeight());
        }
        int height = measureHeightSize;
        if (measureHeightMode != MeasureSpec.EXACTLY) {
            // Without an exact height, the view is one layout line tall.
            height = staticLayout.getHeight();
        }
        setMeasuredDimension(width, height);
    }

    /**
     * A detached view is gone with its screen, so its countdown stops and no longer reports.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mCountDownTimer != null) mCountDownTimer.cancel();
    }

    public void setCountDownTimerListener(CountDownTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Progress is in degrees, so 180 draws half the ring. A timer started with start() overwrites
     * both values on its next tick.
     */
    public void setProgressAndText(float progress, String text) {
        this.progress = progress;
        this.text = text;
        invalidate();
    }

    public void setTimeLength(long timeLength) {
        this.timeLength = timeLength;
        // The text shows whole seconds, rounded down; 3000 shows "3".
        this.text = String.valueOf(timeLength / 1000);
        invalidate();
    }

    public void start() {

        if (listener != null) {
            listener.onStartCount();
        }

        // Restarting cancels the earlier timer so that its ticks stop changing progress and text.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        progress = 0;
        mCountDownTimer = new CountDownTimer(timeLength, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With timeLength 5000 and 2500 ms left, the elapsed fraction is 0.5, so the sweep
                // is 180 degrees.
                progress = 360 * ((timeLength - millisUntilFinished) / (float) timeLength);
                Log.d(TAG, "progress:" + progress+",millisUntilFinished="+millisUntilFinished);
                text = String.valueOf(millisUntilFinished / 1000);
                // Below one second, integer division gives "0"; "1" is shown instead while at
                // least 50 ms remain, so at 200 ms the text is "1" and at 40 ms it is "0".
                if (text.equals("0") && millisUntilFinished / 50 > 0) {
                    text = "1";
                }
                invalidate();
            }

            @Override
            public void onFinish() {
                // A full ring and the final text are set before the listener is told, because the
                // last tick may fall short of 360.
                progress = 360;
                text = "跳过";
                invalidate();
                if (listener != null) {
                    listener.onFinishCount();
                }
            }
        };
        mCountDownTimer.start();
    }

    /**
     * onStartCount runs before the timer is created; onFinishCount runs after the final redraw is
     * requested.
     */
    public interface CountDownTimerListener {
        void onStartCount();

        void onFinishCount();
    }
}
