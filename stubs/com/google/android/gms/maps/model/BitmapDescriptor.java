// Stand-in for Google Maps' BitmapDescriptor (no map renderer here): names a marker image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** Test-facing: the drawable resource the image comes from. */
    public int getResourceId() {
        return mResourceId;
    }
}
