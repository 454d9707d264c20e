// Stand-in for the Google Maps initializer (the real map needs Google Play services, absent here): nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
