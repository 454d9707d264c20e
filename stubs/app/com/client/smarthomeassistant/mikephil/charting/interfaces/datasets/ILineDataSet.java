// Stand-in for the chart library's ILineDataSet interface.
package com.client.smarthomeassistant.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
