// Stand-in for Google Maps' Marker: its icon is a view of the plain map that GoogleMap places.
package com.google.android.gms.maps.model;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final ImageView icon;
    private final String snippet;

    /** Made by GoogleMap.addMarker: shows the icon in the map's view. */
    public Marker(GoogleMap map, FrameLayout mapView, MarkerOptions options) {
        this.map = map;
        this.snippet = options.snippet;
        icon = new ImageView(mapView.getContext());
        if (options.icon != null) {
            icon.setImageBitmap(options.icon.bitmap);
        }
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Marker.this.map.tap(Marker.this);
            }
        });
        mapView.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        map.show(icon, options.position);
    }

    public void setPosition(LatLng latLng) {
        map.show(icon, latLng);
    }

    public void remove() {
        ((ViewGroup) icon.getParent()).removeView(icon);
    }

    public String getSnippet() {
        return snippet;
    }
}
