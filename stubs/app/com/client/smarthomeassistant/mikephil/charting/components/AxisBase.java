// Stand-in for the chart library's AxisBase class: the axis settings the charts draw with.
package com.client.smarthomeassistant.mikephil.charting.components;

import android.graphics.Color;

import com.client.smarthomeassistant.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    public int TextColor = Color.BLACK, GridColor = Color.GRAY, AxisLineColor = Color.GRAY;
    public int LabelCount = 6;
    public boolean DrawLabels = true, DrawGridLines = true, DrawAxisLine = true;
    public ValueFormatter Formatter = new ValueFormatter();

    public void setTextColor(int color) {
        TextColor = color;
    }

    /**
     * Stores count without clamping and drops force; the chart library clamps the count to 2..25
     * and stores force.
     */
    public void setLabelCount(int count, boolean force) {
        LabelCount = count;
    }

    public void setGranularity(float granularity) {
    }

    public void setCenterAxisLabels(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
        DrawLabels = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        DrawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        DrawAxisLine = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        Formatter = formatter;
    }

    public void setGridColor(int color) {
        GridColor = color;
    }

    public void setAxisLineColor(int color) {
        AxisLineColor = color;
    }
}
