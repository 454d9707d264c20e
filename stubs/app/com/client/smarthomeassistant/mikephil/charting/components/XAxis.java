// Stand-in for the chart library's XAxis class.
package com.client.smarthomeassistant.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public boolean MultiLineLabel;

    /**
     * Ignored; the library moves the axis.
     */
    public void setPosition(XAxisPosition position) {
    }

    public void setMultiLineLabel(boolean enabled) {
        MultiLineLabel = enabled;
    }
}
