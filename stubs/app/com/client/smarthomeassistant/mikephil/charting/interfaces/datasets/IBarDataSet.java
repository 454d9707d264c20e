// Stand-in for the chart library's IBarDataSet interface.
package com.client.smarthomeassistant.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
