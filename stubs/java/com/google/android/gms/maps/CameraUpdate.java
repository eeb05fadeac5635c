// Stand-in for the maps CameraUpdate: a camera move (new target, zoom, or a box to fit),
// applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;        // null: keep the target
    final float zoom;           // NaN: keep the zoom
    final LatLngBounds bounds;  // non-null: fit this box
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
