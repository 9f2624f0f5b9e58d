/* Stand-in for the Maps SDK's marker icon: the stand-in map writes markers as text, without icons. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
