// Stand-in for the Google Maps UI settings (the real map needs Google Play services, absent here).
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
