// Stand-in for the chart library's IndexAxisValueFormatter class.
package com.client.smarthomeassistant.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final List<String> Labels;

    public IndexAxisValueFormatter(Collection<String> labels) {
        Labels = new ArrayList<>(labels);
    }

    @Override
    public String getFormattedValue(float value) {
        // 1.4 gets label 1 here; the library gives empty.
        int index = Math.round(value);
        return (index >= 0 && index < Labels.size()) ? Labels.get(index) : "";
    }
}
