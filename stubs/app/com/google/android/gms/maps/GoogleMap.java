// Stand-in for the Google Maps map (the real one needs Google Play services, absent here): keeps markers and camera, and redraws its SupportMapFragment view.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    View view;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition(), options.getTitle());
        markers.add(marker);
        redraw();
        return marker;
    }

    /** Not in the real API: the markers on the map, for drawing and for tests. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void redraw() {
        if (view != null) {
            view.postInvalidate();
        }
    }
}
