// Stand-in for the Google Maps fragment (the real map needs Google Play services, absent here): a plain view with a dot per marker around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final Handler main = new Handler(Looper.getMainLooper());

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext());
        return map.view;
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            paint.setColor(Color.RED);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(88, 104, 88));
            CameraPosition camera = map.getCameraPosition();
            // Plain equirectangular projection around the camera target: 256 px per world width at zoom 0.
            double scale = 256 * Math.pow(2, camera.zoom) / 360;
            for (Marker marker : map.getMarkers()) {
                float x = (float) (getWidth() / 2.0 + (marker.getPosition().longitude - camera.target.longitude) * scale);
                float y = (float) (getHeight() / 2.0 - (marker.getPosition().latitude - camera.target.latitude) * scale);
                canvas.drawCircle(x, y, 20, paint);
            }
        }
    }
}
