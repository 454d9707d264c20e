// Stand-in for the chart library's Entry class: one (x, y) point.
package com.client.smarthomeassistant.mikephil.charting.data;

public class Entry {
    protected final float X, Y;

    public Entry(float x, float y) {
        X = x;
        Y = y;
    }

    public float getX() {
        return X;
    }

    public float getY() {
        return Y;
    }
}
