/*
 * Keeps one shared best-known device location, using the Play services fused location provider and
 * default shared preferences. A caller calls start or requestHighAccuracyLocation to connect. Once
 * connected, the provider's last fix is recorded and a short high-accuracy update request runs
 * until the first fix arrives, and then updates stop. Each fix that arrives through the connection
 * callback or the update listener is stored as latitude and longitude floats and passed to every
 * registered listener. getLastLocation falls back from the live provider to stored preferences to
 * fixed coordinates, so it never returns null.
 */
package com.pridelia.choblet.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class CurrentLocationManager
    implements
    ResultCallback<Status>,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener
{
	private static final String TAG = CurrentLocationManager.class.getName();
	
	/**
	 * Preference keys for the stored coordinates; both must be present for
	 * getLastLocationFromPreferences to build a location.
	 */
	private static String PREF_KEY_LAT = "pref_lat";
	private static String PREF_KEY_LNG = "pref_lng";
	
	/**
	 * The single instance made by get; it keeps the context from the first call.
	 */
	private static CurrentLocationManager mInstance;
	
	private Context mContext;
	private GoogleApiClient mApiClient;
	private boolean mRequestHighAccuracyLocationOnConnect;
	/**
	 * Best-known fix; it stays null until a fix, the stored preferences or the default fills it
	 * in.
	 */
	private Location mLastLocation;
	/**
	 * Listeners notified by setLastLocation; addListener keeps the entries unique.
	 */
	private List<LocationListener> mListeners = new ArrayList<LocationListener>();
	
    private CurrentLocationManager(Context ctx)
    {
        mContext = ctx;

        // The client reports its connection events to this object, so onConnected drives the first
        // fix and the update request.
        mApiClient = new GoogleApiClient.Builder(mContext)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }
    
    /*
     * Access method for instance.
     */
    public static CurrentLocationManager get(Context context)
    {
        // Only the first call builds the instance; the context passed on any later call is
        // ignored.
        if (mInstance == null)
        	mInstance = new CurrentLocationManager(context);

        return mInstance;
    }

    /*
     * Attempt to connect to play services client.
     */
    public void start()
    {
        // Skipping connect while the client is connected or connecting means repeated calls never
        // start a second connection attempt.
        if (!mApiClient.isConnected() && !mApiClient.isConnecting())
        {
            mApiClient.connect();
        }
    }
    
    public void addListener(LocationListener listener)
    {
    	// Uniqueness is checked with equals, so adding the same listener twice still gives one
    	// notification per fix.
    	if (!mListeners.contains(listener))
    		mListeners.add(listener);
    }
    
    public void removeListener(LocationListener listener)
    {
    	if (mListeners.contains(listener))
    		mListeners.remove(listener);
    }
    
    /*
     * Requests current location with high accuracy.
     */
    public void requestHighAccuracyLocation()
    {
    	start();
    	
    	// When the client is not connected yet, the update request is left to onConnected, which
    	// starts location updates itself.
    	if (mApiClient.isConnected()) {
            startLocationUpdates();
    	} else {
            mRequestHighAccuracyLocationOnConnect = true;
    	}
    }

	@Override
	public void onResult(Status status) {
        Log.i(TAG, "Location result: " + status.toString());
	}
	
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Play services connected");

        // The provider may have no fix yet and return null; setLastLocation ignores null, so the
        // held fix stays.
        setLastLocation(LocationServices.FusedLocationApi.getLastLocation(mApiClient));

        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Play services connection suspended: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Play services connection failed: " + (connectionResult == null ? "" : connectionResult.toString()));
    }
    
    @Override
    public void onLocationChanged(Location location) 
    {
        Log.i(TAG, "Received high accuracy location");

        // Listeners are notified first, and then the update request is removed, so each request
        // ends with its first high-accuracy fix.
        setLastLocation(location);
        
        stopLocationUpdates();
    }

    private void startLocationUpdates()
    {
        Log.i(TAG, "Starting location updates");
        
        LocationRequest mLocationRequest = new LocationRequest();
        // Updates are asked for every 5000 ms, and the request lapses after 8000 ms, so without a
        // fix it ends by itself after about 1.6 intervals.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setExpirationDuration(8000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(
        		mApiClient, mLocationRequest, this);
    }

    private void stopLocationUpdates()
    {
        Log.i(TAG, "Stopping location updates");
        LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, this);
    }
    
    /*
     * Returns most recent location.
     */
    public Location getLastLocation()
    {
    	// Fallback order is the live fused location, then the stored preferences, then a fixed
    	// default. A fused provider with no fix keeps the fix already held.
    	if (mApiClient.isConnected()) {
    		// A fix taken here updates the held value and preferences but does not notify
    		// listeners, unlike setLastLocation.
    		Location fused = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
    		if (fused != null) {
    			mLastLocation = fused;
    			storeInPreferences(mLastLocation);
    		}
    	}
    		
    	if (mLastLocation == null) {
    		mLastLocation = getLastLocationFromPreferences();
    	}
    	
    	if (mLastLocation == null) {
    		mLastLocation = getLastLocationDefault();
    	}
    	
    	return mLastLocation;
    }
    
    /*
     * Internal method for setting location.
     */
    private void setLastLocation(Location location)
    {
    	if (location != null) {
    		mLastLocation = location;
    		storeInPreferences(mLastLocation);
    		for(LocationListener listener : mListeners) {
    			listener.onLocationChanged(mLastLocation);
    		}
    	}
    }
   
    /*
     * Store location in preference storage.
     */
    private void storeInPreferences(Location location)
    {
    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
    			mContext).edit();
    	
    	// Coordinates are narrowed to float, which keeps about seven significant digits, so a
    	// latitude such as 40.716114 may read back slightly changed in its last decimals.
    	e.putFloat(PREF_KEY_LAT, (float)location.getLatitude());
    	e.putFloat(PREF_KEY_LNG, (float)location.getLongitude());
    	
    	// commit writes synchronously, so the values are stored before this method returns.
    	e.commit();
    }

    /*
     * Returns a location created from stored preferences.
     */
    public Location getLastLocationFromPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Nothing stored yet gives null, so the caller falls back to the default.
        if (!prefs.contains(PREF_KEY_LAT) || !prefs.contains(PREF_KEY_LNG)) {
            return null;
        }
        // The 0 defaults are never used, because both keys were checked above.
        float lat = prefs.getFloat(PREF_KEY_LAT, 0);
        float lng = prefs.getFloat(PREF_KEY_LNG, 0);
        
        // The provider name marks the source of this fix; no time or accuracy is set on it.
        Location l = new Location("prefs");
        l.setLatitude(lat);
        l.setLongitude(lng);
        
        return l;
    }

    /*
     * Returns a fake location as a default location.
     */
    private Location getLastLocationDefault()
    {
        // Fixed coordinates, used only when neither the provider nor preferences can give a fix.
        Location l = new Location("default");
        l.setLatitude(40.716114);
        l.setLongitude(-73.99613);

        return l;
    }
}
