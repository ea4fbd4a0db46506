/*
 * Draws a round countdown badge: a filled circle, a border arc that grows clockwise from twelve
 * o'clock, and centred text. The constructor reads colours, sizes and text from the
 * ApiCountDownView attributes, falling back to the class constants, and init builds the paints and
 * a StaticLayout that is used only for measuring. After setTimeLength, start runs a CountDownTimer
 * that updates progress and the seconds text every 50 ms and reports to the listener at start and
 * at finish. Detaching the view cancels the timer, and setEndText replaces the text afterwards.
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
import android.view.View;

import com.libCore.API.R;

public class VigameCountDownView extends View {
    public static final String TAG = VigameCountDownView.class.getSimpleName();

    public static final int BACKGROUND_COLOR = 0x50555555;
    public static final float BORDER_WIDTH = 5;
    public static final int BORDER_COLOR = 0xff6adbfe;
    public static final float TEXT_SIZE = 50;
    public static final int TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Fallback text when the layout gives no text attribute; wrap-content size is then taken from
     * this string.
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
     * Sweep of the border arc in degrees, from 0 to 360.
     */
    public float progress = 0;
    public StaticLayout staticLayout;

    /**
     * Countdown length in milliseconds; the default of 5000 gives a five-second countdown.
     */
    public long timeLength = 5000;
    public CountDownTimer mCountDownTimer = null;
    public CountDownTimerListener listener;

    public VigameCountDownView(Context context) {

        this(context, null);
    }

    public VigameCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With null attrs, as from the one-argument constructor, every read below returns its
        // default constant.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ApiCountDownView);
        backgroundColor = ta.getColor(R.styleable.ApiCountDownView_background_color, BACKGROUND_COLOR);
        borderWidth = ta.getDimension(R.styleable.ApiCountDownView_border_width, BORDER_WIDTH);
        borderColor = ta.getColor(R.styleable.ApiCountDownView_border_color, BORDER_COLOR);
        text = ta.getString(R.styleable.ApiCountDownView_text);
        if (text == null)
            text = TEXT;
        textSize = ta.getDimension(R.styleable.ApiCountDownView_text_size, TEXT_SIZE);
        textColor = ta.getColor(R.styleable.ApiCountDownView_text_color, TEXT_COLOR);
        // All values are read before the recycle, because the TypedArray must not be used after
        // it.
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


        // The layout only sizes the view; onDraw draws the live text. It is built once from the
        // construction-time text. Later text changes do not rebuild it, so wrap-content size keeps
        // the first text's size.
        int textWidth = (int) textPaint.measureText(text);
        // The layout width equals the measured text width, so the text fits on one line.
        staticLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // This is the diameter, the shorter side of the view. For a 100 by 80 view, the circle has
        // radius 40 and is centred at (50, 40).
        int radius = Math.min(width, height);
        canvas.drawCircle(width / 2, height / 2, radius / 2, circlePaint);

        RectF rectF;
        // The arc rectangle is inset by half the stroke width so that the stroke stays inside the
        // circle. For a 100 by 80 view with a border of 5, the rectangle is (12.5, 2.5, 87.5,
        // 77.5).
        if (width > height) {
            rectF = new RectF(width / 2 - radius / 2 + borderWidth / 2f, 0 + borderWidth / 2f, width / 2 + radius / 2 - borderWidth / 2f, height - borderWidth / 2f);
        } else {
            rectF = new RectF(0 + borderWidth / 2f, height / 2 - radius / 2 + borderWidth / 2f, width - borderWidth / 2f, height / 2 - borderWidth / 2f + radius / 2);
        }
        // A start angle of -90 is the top of the circle, and a positive sweep runs clockwise.
        canvas.drawArc(rectF, -90, progress, false, borderPaint);
        // The baseline is the centre plus half the text size, less the descent, which keeps the
        // digits roughly centred vertically.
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
     * Only the text "跳过" shrinks the text size to 35, and no later call restores the size.
     */
    public void setEndText(String text) {
        this.text = text;
        if (this.text.equals("跳过")) {
            textPaint.setTextSize(35);
        }
        invalidate();
    }


    public void setTimeLength(long timeLength) {
        this.timeLength = timeLength;
        // The seconds text is rounded down; 5000 shows "5" and 4500 shows "4".
        this.text = String.valueOf(timeLength / 1000);
        invalidate();
    }

    public void start() {

        if (listener != null) {
            listener.onStartCount();
        }

        // Any earlier timer is cancelled so that two timers never write progress and text at the
        // same time.
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        progress = 0;
        mCountDownTimer = new CountDownTimer(timeLength, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                // With timeLength 5000 and 3750 ms left, the elapsed fraction is 1250/5000 = 0.25,
                // so the sweep is 90 degrees.
                progress = 360 * ((timeLength - millisUntilFinished) / (float) timeLength);
                text = String.valueOf(millisUntilFinished / 1000);
                // In the final second, integer division gives "0", so "1" is shown while at least
                // 50 ms remain. At 420 ms, 420/50 = 8 and the text is "1"; at 30 ms it stays "0".
                if (text.equals("0") && millisUntilFinished / 50 > 0) {
                    text = "1";
                }
                invalidate();
            }

            @Override
            public void onFinish() {
                // The last tick can stop short of a full turn, so finishing forces a closed ring
                // before the listener is told.
                progress = 360;
                invalidate();
                if (listener != null) {
                    listener.onFinishCount();
                }
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Receives onStartCount before the timer is created and onFinishCount after the final redraw.
     */
    public interface CountDownTimerListener {
        void onStartCount();

        void onFinishCount();
    }
}
