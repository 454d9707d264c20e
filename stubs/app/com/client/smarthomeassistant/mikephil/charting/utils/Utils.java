// Stand-in for the chart library's Utils class.
package com.client.smarthomeassistant.mikephil.charting.utils;

import android.os.Build;

public abstract class Utils {
    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
