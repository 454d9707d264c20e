// Stand-in for the chart library's ComponentBase class (shared by axes, legend and description).
package com.client.smarthomeassistant.mikephil.charting.components;

public abstract class ComponentBase {
    public boolean Enabled = true;

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }
}
