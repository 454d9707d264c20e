// Stand-in for the chart library's LineDataSet class: a smooth line, filled with a drawable (as the app draws it).
package com.client.smarthomeassistant.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { HORIZONTAL_BEZIER }

    public float LineWidth = 1f;
    public Drawable FillDrawable;

    public LineDataSet(List<Entry> values, String label) {
        super(values);
    }

    public void setMode(Mode mode) {
    }

    public void disableDashedLine() {
        // lines are always drawn solid here
    }

    public void setLineWidth(float width) {
        LineWidth = width;
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setDrawFilled(boolean enabled) {
    }

    public void setFillDrawable(Drawable drawable) {
        FillDrawable = drawable;
    }

    public void setFillColor(int color) {
    }
}
