// Stand-in for the chart library's Chart base view: keeps data, axes, legend and description, draws axes and labels.
package com.client.smarthomeassistant.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.client.smarthomeassistant.mikephil.charting.components.Description;
import com.client.smarthomeassistant.mikephil.charting.components.Legend;
import com.client.smarthomeassistant.mikephil.charting.components.XAxis;
import com.client.smarthomeassistant.mikephil.charting.components.YAxis;
import com.client.smarthomeassistant.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected String NoDataText = "No chart data available.";
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    protected float ExtraTop, ExtraBottom, ExtraLeft, ExtraRight;
    // value range shown in the content rectangle, set by the subclass before drawing
    protected float XMin, XMax, YMin, YMax;
    protected final RectF Content = new RectF();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * There is no animation in this stub: it only redraws, whereas the library animates the y
     * values over the given duration.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setNoDataText(String text) {
        NoDataText = text;
    }

    public Description getDescription() {
        return mDescription;
    }

    /**
     * The given description is ignored in this stub; the library's setDescription replaces the
     * chart's description.
     */
    public void setDescription(Description description) {
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    // Touch, scaling and highlighting: this stand-in draws only.
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setExtraTopOffset(float dp) {
        ExtraTop = dp;
    }

    public void setExtraBottomOffset(float dp) {
        ExtraBottom = dp;
    }

    public void setExtraLeftOffset(float dp) {
        ExtraLeft = dp;
    }

    public void setExtraRightOffset(float dp) {
        ExtraRight = dp;
    }

    /** Sets XMin/XMax/YMin/YMax from mData. */
    protected abstract void Calc_Range();

    /** Values of x where the x axis puts its labels. */
    protected abstract float[] X_Label_Values();

    protected abstract void Draw_Data(Canvas canvas);

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected float px(float x) {
        return Content.left + (x - XMin) / (XMax - XMin) * Content.width();
    }

    protected float py(float y) {
        return Content.bottom - (y - YMin) / (YMax - YMin) * Content.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setTextSize(dp(10));
        mPaint.setStrokeWidth(dp(1));
        if (mData == null || mData.Entry_Count() == 0) {
            if (!NoDataText.isEmpty()) {
                mPaint.setColor(Color.DKGRAY);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(NoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            }
            return;
        }
        Calc_Range();
        if (XMax <= XMin) {
            XMin -= 1;
            XMax += 1;
        }
        if (YMax <= YMin) {
            YMin -= 1;
            YMax += 1;
        }
        float lineH = mPaint.getFontSpacing();
        boolean xLabels = mXAxis.Enabled && mXAxis.DrawLabels;
        boolean yLabels = mAxisRight.Enabled && mAxisRight.DrawLabels;
        // Here the y axes get grid lines and labels only at the bottom, middle and top of the
        // range. The library spreads the axis's label count, six by default, over rounded steps.
        float[] yValues = {YMin, (YMin + YMax) / 2, YMax};
        float yLabelWidth = 0;
        if (yLabels) {
            for (float v : yValues) {
                yLabelWidth = Math.max(yLabelWidth, mPaint.measureText(mAxisRight.Formatter.getFormattedValue(v)) + dp(4));
            }
        }
        Content.set(getPaddingLeft() + dp(ExtraLeft), getPaddingTop() + dp(ExtraTop) + lineH / 2,
                getWidth() - getPaddingRight() - dp(ExtraRight) - yLabelWidth,
                getHeight() - getPaddingBottom() - dp(ExtraBottom) - (xLabels ? lineH * (mXAxis.MultiLineLabel ? 2 : 1) + dp(4) : 0));
        Draw_Data(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(dp(1));
        if (mXAxis.Enabled) {
            for (float v : X_Label_Values()) {
                float x = px(v);
                if (mXAxis.DrawGridLines) {
                    Line(canvas, mXAxis.GridColor, x, Content.top, x, Content.bottom);
                }
                if (xLabels) {
                    String[] lines = mXAxis.Formatter.getFormattedValue(v).split("\n");
                    mPaint.setColor(mXAxis.TextColor);
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    for (int i = 0; i < lines.length; i++) {
                        float w = mPaint.measureText(lines[i]);
                        float left = Math.max(0, Math.min(x - w / 2, getWidth() - w));
                        canvas.drawText(lines[i], left, Content.bottom + dp(2) + lineH * (i + 1) - mPaint.descent(), mPaint);
                    }
                }
            }
            if (mXAxis.DrawAxisLine) {
                Line(canvas, mXAxis.AxisLineColor, Content.left, Content.bottom, Content.right, Content.bottom);
            }
        }
        // This stub never draws left-axis labels. The library draws them beside the left edge when
        // the left axis and its labels are enabled.
        Draw_Y_Axis(canvas, mAxisLeft, Content.left, yValues, false);
        Draw_Y_Axis(canvas, mAxisRight, Content.right, yValues, yLabels);
    }

    private void Draw_Y_Axis(Canvas canvas, YAxis axis, float x, float[] values, boolean labels) {
        if (!axis.Enabled) {
            return;
        }
        for (float v : values) {
            if (axis.DrawGridLines) {
                Line(canvas, axis.GridColor, Content.left, py(v), Content.right, py(v));
            }
            if (labels) {
                mPaint.setColor(axis.TextColor);
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axis.Formatter.getFormattedValue(v), x + dp(3), py(v) + mPaint.getTextSize() / 3, mPaint);
            }
        }
        if (axis.DrawAxisLine) {
            Line(canvas, axis.AxisLineColor, x, Content.top, x, Content.bottom);
        }
    }

    private void Line(Canvas canvas, int color, float x1, float y1, float x2, float y2) {
        mPaint.setColor(color);
        canvas.drawLine(x1, y1, x2, y2, mPaint);
    }
}
