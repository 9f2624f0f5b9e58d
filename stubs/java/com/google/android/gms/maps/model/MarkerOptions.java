/* Stand-in for the Maps SDK's marker options. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Ignores the icon; the SDK's options keep it.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
