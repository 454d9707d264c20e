// Stand-in for the Google Maps map-ready callback (the real map needs Google Play services, absent here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
