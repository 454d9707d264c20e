/*
 * Draws a fixed 270 degree slider arc centered in the view and maps touches on it to a float
 * progress between min and max. setProgress and touch handling both go through updateProgress,
 * which clamps, tells the listener and redraws, so a listener must be set before either is used. A
 * touch sequence calls onStartTrackingTouch on down and updates progress on down and on every
 * move, snapped to 0.5 steps. It calls onStopTrackingTouch on up or cancel.
 */
package com.client.smarthomeassistant.MSeekArc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.client.smarthomeassistant.services.CommonUtil;

// Arc slider with float progress: a 270 degree track open at the bottom, the progress arc and a thumb.
public class MSeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(MSeekArc seekArc, float progress, boolean fromUser);

        void onStartTrackingTouch(MSeekArc seekArc);

        void onStopTrackingTouch(MSeekArc seekArc);
    }

    // Angles in degrees, 0 = 3 o'clock, clockwise.
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    // Touch moves snap to this step (half a degree of temperature).
    private static final float STEP = 0.5f;

    /**
     * min and max are floats but their setters take whole numbers. progress is not re-clamped when
     * they change, only on the next update.
     */
    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private OnSeekArcChangeListener listener;

    private final float arcWidth;
    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public MSeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcWidth = CommonUtil.pxFromDp(context, 6);
        thumbRadius = CommonUtil.pxFromDp(context, 10);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(arcWidth);
        trackPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(arcWidth);
        progressPaint.setColor(0xFFFF9800);
        thumbPaint.setColor(0xFFFF9800);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) { listener = l; }

    public void setMin(int min) { this.min = min; invalidate(); }

    public void setMax(int max) { this.max = max; invalidate(); }

    public float getProgress() { return progress; }

    /**
     * Passing fromUser false lets the listener tell programmatic changes apart from drags.
     */
    public void setProgress(float progress) { updateProgress(progress, false); }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        thumbPaint.setColor(color);
        invalidate();
    }

    private void updateProgress(float value, boolean fromUser) {
        progress = Math.max(min, Math.min(max, value));
        listener.onProgressChanged(this, progress, fromUser);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius comes from the padded size while the center is the view's middle. thumbRadius
        // is taken off so the thumb circle stays inside the view.
        float r = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - thumbRadius;
        if (r <= 0) return;
        rect.set(cx - r, cy - r, cx + r, cy + r);

        // An empty or inverted range puts the thumb at the start. The thumb sits at 135 + 270 *
        // fraction degrees, so fraction 0.5 puts it at 270, straight above the center.
        float fraction = max > min ? (progress - min) / (max - min) : 0;
        float angle = START_ANGLE + SWEEP_ANGLE * fraction;
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(rect, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint);
        double rad = Math.toRadians(angle);
        canvas.drawCircle(cx + r * (float) Math.cos(rad), cy + r * (float) Math.sin(rad), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keep the pager / scroll view from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                listener.onStartTrackingTouch(this);
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the drag has ended.
                getParent().requestDisallowInterceptTouchEvent(false);
                listener.onStopTrackingTouch(this);
                break;
        }
        // Returning true for every action keeps the move and up events coming to this view.
        return true;
    }

    private void updateOnTouch(MotionEvent event) {
        // Angle of the touch from the arc's start, clockwise, in [0, 360).
        double deg = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        float rel = (float) ((deg - START_ANGLE + 720) % 360);
        // In the open gap the nearer end wins.
        if (rel > SWEEP_ANGLE)
            rel = rel > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        float value = min + (max - min) * rel / SWEEP_ANGLE;
        // Rounds to the nearest 0.5. With range 10..30, rel 135 gives 20, and a raw 20.3 becomes
        // round(40.6) * 0.5 = 20.5. updateProgress then clamps the snapped value.
        updateProgress(Math.round(value / STEP) * STEP, true);
    }
}
