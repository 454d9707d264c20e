// Stand-in for the chart library's ChartData base class: the data sets of a chart and their overall min/max.
package com.client.smarthomeassistant.mikephil.charting.data;

import java.util.List;

public abstract class ChartData<S> {
    public final List<S> DataSets;
    public float XMin, XMax, YMin, YMax;

    protected ChartData(List<S> dataSets) {
        DataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return DataSets.size();
    }

    public S getDataSetByIndex(int index) {
        return DataSets.get(index);
    }

    /**
     * Not in the library: casts to this DataSet class, so any set of another class that implements
     * the interface throws ClassCastException.
     */
    public DataSet<?> Set(int index) {
        return (DataSet<?>) DataSets.get(index);
    }

    public int Entry_Count() {
        int count = 0;
        for (int i = 0; i < DataSets.size(); i++) {
            count += Set(i).getEntryCount();
        }
        return count;
    }

    public void setDrawValues(boolean enabled) {
        for (int i = 0; i < DataSets.size(); i++) {
            Set(i).setDrawValues(enabled);
        }
    }

    public void notifyDataChanged() {
        XMin = YMin = Float.MAX_VALUE;
        XMax = YMax = -Float.MAX_VALUE;
        for (int i = 0; i < DataSets.size(); i++) {
            DataSet<?> set = Set(i);
            set.Calc_Min_Max();
            XMin = Math.min(XMin, set.XMin);
            XMax = Math.max(XMax, set.XMax);
            YMin = Math.min(YMin, set.YMin);
            YMax = Math.max(YMax, set.YMax);
        }
    }
}
