// Stand-in for the chart library's DataSet base class: entries, colours and value-text settings.
package com.client.smarthomeassistant.mikephil.charting.data;

import android.graphics.Color;

import com.client.smarthomeassistant.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {
    public List<E> Values;
    public List<Integer> Colors = new ArrayList<>();
    public boolean DrawValues = true;
    public float ValueTextSize = 10f;
    public int ValueTextColor = Color.BLACK;
    public float XMin, XMax, YMin, YMax;

    /**
     * A null list throws here; the library swaps in an empty list.
     */
    protected DataSet(List<E> values) {
        Colors.add(Color.DKGRAY);
        setValues(values);
    }

    public void setValues(List<E> values) {
        Values = values;
        Calc_Min_Max();
    }

    public void Calc_Min_Max() {
        XMin = YMin = Float.MAX_VALUE;
        XMax = YMax = -Float.MAX_VALUE;
        for (E e : Values) {
            XMin = Math.min(XMin, e.getX());
            XMax = Math.max(XMax, e.getX());
            YMin = Math.min(YMin, e.getY());
            YMax = Math.max(YMax, e.getY());
        }
    }

    public int getEntryCount() {
        return Values.size();
    }

    public E getEntryForIndex(int index) {
        return Values.get(index);
    }

    public int getColor(int index) {
        return Colors.get(index % Colors.size());
    }

    public void setColor(int color) {
        Colors = new ArrayList<>();
        Colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        Colors = new ArrayList<>(colors);
    }

    public void setDrawValues(boolean enabled) {
        DrawValues = enabled;
    }

    public void setDrawIcons(boolean enabled) {
    }

    /**
     * Empty here; the library stores whether taps highlight entries.
     */
    public void setHighlightEnabled(boolean enabled) {
    }

    public void setValueTextSize(float size) {
        ValueTextSize = size;
    }

    public void setValueTextColor(int color) {
        ValueTextColor = color;
    }

    /**
     * Ignored; the library records which y axis scales this set.
     */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }
}
