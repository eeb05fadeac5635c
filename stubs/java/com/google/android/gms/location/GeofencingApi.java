// Stand-in for Play services' GeofencingApi: keeps the registered fences with their
// PendingIntent in memory; each call answers a success Status.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    // request id -> fence, and request id -> the intent it fires
    private final Map<String, Geofence> fences = new LinkedHashMap<String, Geofence>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<String, PendingIntent>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        for (Geofence fence : request.getGeofences()) {
            fences.put(fence.getRequestId(), fence);
            intents.put(fence.getRequestId(), pendingIntent);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        for (Iterator<Map.Entry<String, PendingIntent>> it = intents.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, PendingIntent> e = it.next();
            if (e.getValue().equals(pendingIntent)) {
                fences.remove(e.getKey());
                it.remove();
            }
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    /** The fences registered now, in the order they were added (what the device would watch). */
    public synchronized List<Geofence> getRegisteredGeofences() {
        return new ArrayList<Geofence>(fences.values());
    }
}
