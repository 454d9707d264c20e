// Stand-in for the colour-picker library's wheel view (that library is not served here): hue by angle, saturation by distance from the centre; lifting a touch reports the colour under it.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {
    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private final Paint wheel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setColor(int color, boolean notifyListeners) {
        selectedColor = color;
        invalidate();
        if (notifyListeners) {
            for (OnColorSelectedListener listener : listeners) {
                listener.onColorSelected(color);
            }
        }
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - ring.getStrokeWidth() * 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f, cy = h / 2f;
        Shader hues = new SweepGradient(cx, cy,
                new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null);
        Shader white = new RadialGradient(cx, cy, Math.max(1f, radius()), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        wheel.setShader(new ComposeShader(hues, white, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, wheel);
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        double angle = Math.toRadians(hsv[0]);
        float x = (float) (cx + Math.cos(angle) * hsv[1] * r), y = (float) (cy + Math.sin(angle) * hsv[1] * r);
        ring.setColor(Color.BLACK);
        canvas.drawCircle(x, y, ring.getStrokeWidth() * 3, ring);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float saturation = (float) Math.min(1, Math.hypot(dx, dy) / radius());
        int color = Color.HSVToColor(new float[]{hue, saturation, 1f});
        setColor(color, event.getAction() == MotionEvent.ACTION_UP);
        return true;
    }
}
