// Stand-in for the chart library's BarChart view: draws bars, stacked bars segment by segment.
package com.client.smarthomeassistant.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.client.smarthomeassistant.mikephil.charting.data.BarData;
import com.client.smarthomeassistant.mikephil.charting.data.BarDataSet;
import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;

public class BarChart extends Chart<BarData> {
    protected boolean FitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitBars(boolean enabled) {
        FitBars = enabled;
        invalidate();
    }

    @Override
    protected void Calc_Range() {
        // Without fit bars this stub pads the x range by 0.5 on each side. The library uses the
        // data's x range unchanged unless fit bars is on, and only then pads by half the bar
        // width.
        float half = FitBars ? mData.BarWidth / 2 : 0.5f;
        XMin = mData.XMin - half;
        XMax = mData.XMax + half;
        YMin = Math.min(0, mData.YMin);
        YMax = Math.max(0, mData.YMax);
    }

    @Override
    protected float[] X_Label_Values() {
        BarDataSet set = (BarDataSet) mData.getDataSetByIndex(0);
        float[] values = new float[set.getEntryCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = set.getEntryForIndex(i).getX();
        }
        return values;
    }

    @Override
    protected void Draw_Data(Canvas canvas) {
        float half = mData.BarWidth / 2;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet set = (BarDataSet) mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = px(e.getX() - half), right = px(e.getX() + half);
                float[] vals = e.Vals != null ? e.Vals : new float[]{e.getY()};
                float base = 0;
                for (int k = 0; k < vals.length; k++) {
                    float a = py(base), b = py(base + vals[k]);
                    mPaint.setColor(set.getColor(e.Vals != null ? k : i));
                    canvas.drawRect(left, Math.min(a, b), right, Math.max(a, b), mPaint);
                    base += vals[k];
                }
                if (set.DrawValues) {
                    mPaint.setColor(set.ValueTextColor);
                    mPaint.setTextSize(dp(set.ValueTextSize));
                    float top = Math.min(py(0), py(e.getY()));
                    canvas.drawText(mAxisRight.Formatter.getFormattedValue(e.getY()), (left + right) / 2, Math.max(top - dp(3), Content.top + mPaint.getTextSize()), mPaint);
                }
            }
        }
        mPaint.setTextSize(dp(10));
    }
}
