// Stand-in for the Google Maps fragment (the real map needs Google Play services, absent here): a plain view with a dot per marker and the camera target.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map.view != null) {
            main.post(() -> callback.onMapReady(map));
        } else {
            waiting.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext());
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        for (OnMapReadyCallback callback : waiting) {
            main.post(() -> callback.onMapReady(map));
        }
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(88, 104, 88) : Color.rgb(232, 228, 218));
            CameraPosition camera = map.getCameraPosition();
            // Plain equirectangular projection around the camera target: 256 px per world width at zoom 0.
            double scale = 256 * Math.pow(2, camera.zoom) / 360;
            float radius = paint.getTextSize() / 2;
            for (Marker marker : map.getMarkers()) {
                float x = (float) (getWidth() / 2.0 + (marker.getPosition().longitude - camera.target.longitude) * scale);
                float y = (float) (getHeight() / 2.0 - (marker.getPosition().latitude - camera.target.latitude) * scale);
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, radius, paint);
                if (marker.getTitle() != null) {
                    paint.setColor(Color.BLACK);
                    canvas.drawText(marker.getTitle(), x + 2 * radius, y, paint);
                }
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(String.format(Locale.US, "%.5f, %.5f  zoom %.0f", camera.target.latitude, camera.target.longitude, camera.zoom),
                    radius, getHeight() - radius, paint);
        }
    }
}
