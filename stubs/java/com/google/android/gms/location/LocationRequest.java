// Stand-in for Play services' LocationRequest: a plain holder of the requested interval,
// expiry and priority.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /**
     * Starts at 0 in this stub, whereas Play services' default interval is one hour.
     */
    private long interval;
    private long expirationDuration = Long.MAX_VALUE;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest{interval=" + interval + ", expiration=" + expirationDuration
                + ", priority=" + priority + "}";
    }
}
