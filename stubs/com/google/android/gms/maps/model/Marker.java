// Stand-in for Google Maps' Marker (no map renderer here): a marker's state, kept in its map's
// marker list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;
    private boolean mVisible;

    /**
     * Made by GoogleMap.addMarker, which passes its marker list; the marker adds itself to it.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mIcon = options.getIcon();
        mPosition = options.getPosition();
        mVisible = options.isVisible();
        mapMarkers.add(this);
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setTitle(String title) {
    }

    public void setSnippet(String snippet) {
    }

    /** Test-facing: the icon given in the MarkerOptions. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void showInfoWindow() {
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
