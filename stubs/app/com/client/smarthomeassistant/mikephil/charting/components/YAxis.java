// Stand-in for the chart library's YAxis class.
package com.client.smarthomeassistant.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { RIGHT }
}
