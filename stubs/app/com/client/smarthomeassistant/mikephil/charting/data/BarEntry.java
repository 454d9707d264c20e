// Stand-in for the chart library's BarEntry class: a bar, or a stacked bar whose y is the sum of its segments.
package com.client.smarthomeassistant.mikephil.charting.data;

public class BarEntry extends Entry {
    public final float[] Vals;

    public BarEntry(float x, float y) {
        super(x, y);
        Vals = null;
    }

    public BarEntry(float x, float[] vals) {
        super(x, Sum(vals));
        Vals = vals;
    }

    private static float Sum(float[] vals) {
        float sum = 0;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }
}
