/*
 * Draws an arc gauge scaled to fit its view. onDraw finds the bounding box of the arc on the unit
 * circle, then picks the largest radius and center that keep the arc and its stroke inside the
 * padded area. It then paints the background arc, an optional glow, the value arc, and last the
 * caption text, sized to fit inside the ring. Every setter stores its field and calls invalidate,
 * except the two desired-size setters, which call requestLayout because they change what onMeasure
 * reports. Value, range and angles are read only at draw time, so they may be set in any order.
 */
package com.client.smarthomeassistant.Gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// Arc gauge: a background arc, a value arc proportional to (value-start)/(end-start) over the sweep,
// and the value text in the middle. Angles are in degrees, 0 = 3 o'clock, clockwise.
public class CustomGauge extends View {

    private int startValue;
    private int endValue;
    private int value;
    private int startAngle;
    private int sweepAngle;
    private float strokeWidth;
    /**
     * desiredWidth and desiredHeight start at 0, so under wrap_content the view measures 0 by 0
     * until Set_Desired_Width and Set_Desired_Height are called.
     */
    private float desiredWidth;
    private int desiredHeight;
    private boolean lightEffect = false;
    private String valueText = "";

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setColor(0xFFE0E0E0);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setColor(0xFF03A9F4);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setColor(0x5503A9F4);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setStartValue(int startValue) { this.startValue = startValue; invalidate(); }

    public void setEndValue(int endValue) { this.endValue = endValue; invalidate(); }

    public void setValue(int value) { this.value = value; invalidate(); }

    public void setStartAngle(int startAngle) { this.startAngle = startAngle; invalidate(); }

    public void setSweepAngle(int sweepAngle) { this.sweepAngle = sweepAngle; invalidate(); }

    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; invalidate(); }

    public float getStrokeWidth() { return strokeWidth; }

    public void setLightEffect(boolean lightEffect) { this.lightEffect = lightEffect; invalidate(); }

    public void Set_Value_Text(String text) { valueText = text; invalidate(); }

    public void Set_Desired_Width(float width) { desiredWidth = width; requestLayout(); }

    public void Set_Desired_Height(int height) { desiredHeight = height; requestLayout(); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Extents of the arc on the unit circle: both ends plus every axis crossed by the sweep.
        float minX = 1, maxX = -1, minY = 1, maxY = -1;
        // Only axis angles inside [startAngle, startAngle + sweepAngle] count. For example, start
        // 135 with sweep 270 crosses 180, 270 and 360; with the ends at 135 and 405, the box runs
        // x from -1 to 1 and y from -1 to 0.707, with y growing downward.
        for (int a = 0; a <= 4 * 360; a += 90) {
            if (a < startAngle || a > startAngle + sweepAngle) continue;
            minX = Math.min(minX, cos(a)); maxX = Math.max(maxX, cos(a));
            minY = Math.min(minY, sin(a)); maxY = Math.max(maxY, sin(a));
        }
        for (int a : new int[]{startAngle, startAngle + sweepAngle}) {
            minX = Math.min(minX, cos(a)); maxX = Math.max(maxX, cos(a));
            minY = Math.min(minY, sin(a)); maxY = Math.max(maxY, sin(a));
        }

        // Largest radius that keeps the arc (and its stroke) inside the view, then center it.
        float w = getWidth() - getPaddingLeft() - getPaddingRight() - strokeWidth;
        float h = getHeight() - getPaddingTop() - getPaddingBottom() - strokeWidth;
        // The 0.01 floor avoids dividing by zero when the sweep is zero. Example with a 200 by 200
        // view, no padding and stroke 10: w = h = 190, so r = min(190 / 2, 190 / 1.707) = 95.
        float r = Math.min(w / Math.max(maxX - minX, 0.01f), h / Math.max(maxY - minY, 0.01f));
        // A view smaller than its padding plus the stroke draws nothing at all, not even the text.
        if (r <= 0) return;
        // Subtracting r * min puts the box's left or top edge at the padding plus half the stroke,
        // and the leftover space is split evenly. In the example, cx = 5 + 0 + 95 = 100 and cy = 5
        // + 13.9 + 95 = 113.9, so the shallower bottom of the arc pushes it lower in the view.
        float cx = getPaddingLeft() + strokeWidth / 2 + (w - r * (maxX - minX)) / 2 - r * minX;
        float cy = getPaddingTop() + strokeWidth / 2 + (h - r * (maxY - minY)) / 2 - r * minY;
        rect.set(cx - r, cy - r, cx + r, cy + r);

        backPaint.setStrokeWidth(strokeWidth);
        valuePaint.setStrokeWidth(strokeWidth);
        canvas.drawArc(rect, startAngle, sweepAngle, false, backPaint);

        // Equal ends give 0 instead of dividing by zero, and the result is clamped. With range
        // 0..40, value 30 gives 0.75, a 202.5 degree arc for a 270 sweep; value 50 fills the whole
        // sweep.
        float fraction = endValue == startValue ? 0 : (float) (value - startValue) / (endValue - startValue);
        fraction = Math.max(0, Math.min(1, fraction));
        if (fraction > 0) {
            // The glow is drawn first with a stroke 1.6 times wider, so the value arc paints over
            // its middle.
            if (lightEffect) {
                glowPaint.setStrokeWidth(strokeWidth * 1.6f);
                canvas.drawArc(rect, startAngle, sweepAngle * fraction, false, glowPaint);
            }
            canvas.drawArc(rect, startAngle, sweepAngle * fraction, false, valuePaint);
        }

        // The text fits inside the arc; it sits on the center line when the arc is only above it.
        float inner = 2 * (r - strokeWidth);
        textPaint.setTextSize(r * 0.45f);
        float tw = textPaint.measureText(valueText);
        // Text starts at 45% of the radius and shrinks in proportion when it is wider than 90% of
        // the ring's inner diameter. With r 95 and stroke 10, inner is 170 and the limit 153, so a
        // 200 px caption at size 42.75 drops to about 32.7. The tw > 0 check keeps empty text from
        // dividing by zero, and the size never goes below 1.
        if (tw > inner * 0.9f && tw > 0)
            textPaint.setTextSize(Math.max(1, r * 0.45f * inner * 0.9f / tw));
        // A maxY above 0.3 means the arc reaches well below the center, so the baseline moves down
        // a third of the text size to center the glyphs. A top-half arc has maxY about 0 and
        // leaves the text standing on the center line.
        float baseline = maxY > 0.3f ? cy + textPaint.getTextSize() / 3 : cy;
        canvas.drawText(valueText, cx, baseline, textPaint);
    }

    private static float cos(int deg) { return (float) Math.cos(Math.toRadians(deg)); }

    private static float sin(int deg) { return (float) Math.sin(Math.toRadians(deg)); }
}
