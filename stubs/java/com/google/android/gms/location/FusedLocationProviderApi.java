// Stand-in for Play services' fused location provider: the last fix is the platform
// LocationManager's last known location (GPS, else network; null when there is none), and a
// location request hands that fix to the listener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashSet;
import java.util.Set;

public final class FusedLocationProviderApi {
    private final Set<LocationListener> listeners = new HashSet<LocationListener>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location fix = lastKnown(lm, LocationManager.GPS_PROVIDER);
        return fix != null ? fix : lastKnown(lm, LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The request's interval and priority are ignored. The listener gets at most one fix, the last
     * known one, whereas Play services keeps sending updates until they are removed.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        final Location fix = getLastLocation(client);
        if (fix != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        if (!listeners.contains(listener)) return;
                    }
                    listener.onLocationChanged(fix);
                }
            });
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
