// Stand-in for the chart library's LineDataSet class: line, circle and fill settings.
package com.client.smarthomeassistant.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    public Mode LineMode = Mode.LINEAR;
    public float LineWidth = 1f;
    public boolean DrawCircles = true, DrawCircleHole = true, DrawFilled;
    public Drawable FillDrawable;
    public int FillColor = Color.DKGRAY;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setMode(Mode mode) {
        LineMode = mode;
    }

    public void disableDashedLine() {
        // lines are always drawn solid here
    }

    public void setLineWidth(float width) {
        LineWidth = width;
    }

    public void setDrawCircles(boolean enabled) {
        DrawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        DrawCircleHole = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        DrawFilled = enabled;
    }

    public void setFillDrawable(Drawable drawable) {
        FillDrawable = drawable;
    }

    public void setFillColor(int color) {
        FillColor = color;
    }
}
