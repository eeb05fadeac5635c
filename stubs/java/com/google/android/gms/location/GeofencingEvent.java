// Stand-in for Play services' GeofencingEvent: reads a fence event from the intent's extras,
// which is the part the device fills in (see the EXTRA_* names).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    /** int: the transition, e.g. Geofence.GEOFENCE_TRANSITION_ENTER. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    /** String[]: request ids of the triggering fences. */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";
    /** int: an error code; absent (or -1) when there is no error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggering) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggering = triggering;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        List<Geofence> triggering = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) triggering.add(new Geofence(id, 0, 0, 0, Geofence.NEVER_EXPIRE, 0));
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                intent.getIntExtra(EXTRA_TRANSITION, -1), triggering);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
