/*
 * The tick spacing is computed from the padded track width on every draw, so ticks follow size and
 * padding changes without being cached. Tick size is fixed in dp at construction, and
 * setRulerCount triggers a redraw.
 */
package com.talrator.autotest.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that draws rulerCount evenly spaced tick marks inside the track: tick i (1..count)
 * sits at i / (count + 1) of its width.
 */
public class RulerSeekBar extends SeekBar {

    private int rulerCount = 0;
    private final Paint rulerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rulerWidth;
    private float rulerHeight;

    public RulerSeekBar(Context context) {
        super(context);
        init();
    }

    public RulerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // Converts 2 dp by 10 dp into pixels, so ticks keep the same physical size at any screen
        // density.
        rulerWidth = 2 * density;
        rulerHeight = 10 * density;
        rulerPaint.setColor(Color.DKGRAY);
    }

    public void setRulerCount(int rulerCount) {
        // Negative counts are clamped to 0, which draws no ticks.
        this.rulerCount = Math.max(0, rulerCount);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int trackWidth = getWidth() - left - getPaddingRight();
        // Nothing to draw with no ticks, or before layout when the width is still zero or is taken
        // up by padding.
        if (rulerCount <= 0 || trackWidth <= 0) {
            return;
        }
        // Vertical centre of the area inside the padding, where the track is drawn.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 1; i <= rulerCount; i++) {
            // Example: rulerCount 3, left padding 20 and trackWidth 400 give x = 120, 220 and 320,
            // so both ends of the track stay free.
            float x = left + trackWidth * i / (float) (rulerCount + 1);
            canvas.drawRect(x - rulerWidth / 2, centerY - rulerHeight / 2,
                    x + rulerWidth / 2, centerY + rulerHeight / 2, rulerPaint);
        }
    }
}
