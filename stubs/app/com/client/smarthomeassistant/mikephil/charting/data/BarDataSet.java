// Stand-in for the chart library's BarDataSet class.
package com.client.smarthomeassistant.mikephil.charting.data;

import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    public BarDataSet(List<BarEntry> values, String label) {
        // Drops label, which the library keeps.
        super(values);
    }
}
