// Stand-in for the maps BitmapDescriptor: a marker image, from a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image as a drawable for the map view that shows the marker. */
    public Drawable toDrawable(Context context) {
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap)
                : context.getResources().getDrawable(resourceId, context.getTheme());
    }
}
