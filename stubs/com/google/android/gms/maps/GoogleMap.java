// Stand-in for Google Maps' GoogleMap: keeps the camera, the markers and the marker-click listener.
// Each marker is its icon in the fragment's view, placed by a flat projection around the camera
// target; tapping the icon calls the listener, as a tap on a marker does on a phone.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void animateCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        for (int i = 0; i < view.getChildCount(); i++) {
            show(view.getChildAt(i), (LatLng) view.getChildAt(i).getTag());
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(this, view, options);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Puts a marker's icon where position falls, seen from the camera; used by Marker. */
    public void show(View icon, LatLng position) {
        icon.setTag(position);
        double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360 * view.getResources().getDisplayMetrics().density;
        icon.setTranslationX((float) ((position.longitude - target.longitude) * pixelsPerDegree));
        icon.setTranslationY((float) ((target.latitude - position.latitude) * pixelsPerDegree));
    }

    /** A tap on a marker's icon; used by Marker. */
    public void tap(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }
}
