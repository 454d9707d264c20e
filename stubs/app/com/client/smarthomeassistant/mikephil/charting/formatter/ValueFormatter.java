// Stand-in for the chart library's ValueFormatter class.
package com.client.smarthomeassistant.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class ValueFormatter {
    private final DecimalFormat Format = new DecimalFormat("0.##");

    public String getFormattedValue(float value) {
        return Format.format(value);
    }
}
