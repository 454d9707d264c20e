// Stand-in for the chart library's LineChart view: draws each data set as a smooth line filled below with its drawable.
package com.client.smarthomeassistant.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.client.smarthomeassistant.mikephil.charting.data.Entry;
import com.client.smarthomeassistant.mikephil.charting.data.LineData;
import com.client.smarthomeassistant.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void Calc_Range() {
        XMin = mData.XMin;
        XMax = mData.XMax;
        YMin = mData.YMin;
        YMax = mData.YMax;
    }

    @Override
    protected float[] X_Label_Values() {
        int count = Math.max(2, mXAxis.LabelCount);
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = XMin + (XMax - XMin) * i / (count - 1);
        }
        return values;
    }

    @Override
    protected void Draw_Data(Canvas canvas) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            LineDataSet set = (LineDataSet) mData.getDataSetByIndex(s);
            int n = set.getEntryCount();
            if (n == 0) {
                continue;
            }
            Path line = new Path();
            float lastX = 0, lastY = 0;
            for (int i = 0; i < n; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX()), y = py(e.getY());
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    float mid = (lastX + x) / 2;
                    // This stub draws every data set as a smooth curve. The library draws straight
                    // segments unless the set's mode asks for a Bezier curve.
                    line.cubicTo(mid, lastY, mid, y, x, y);
                }
                lastX = x;
                lastY = y;
            }
            // The fill is drawn whenever there are two or more points, with no check of a fill
            // setting. No point circles or value texts are drawn either, though the library draws
            // both by default.
            if (n > 1) {
                Path fill = new Path(line);
                fill.lineTo(lastX, Content.bottom);
                fill.lineTo(px(set.getEntryForIndex(0).getX()), Content.bottom);
                fill.close();
                canvas.save();
                canvas.clipPath(fill);
                set.FillDrawable.setBounds((int) Content.left, (int) Content.top, (int) Content.right, (int) Content.bottom);
                set.FillDrawable.draw(canvas);
                canvas.restore();
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.LineWidth));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(line, mPaint);
        }
    }
}
