/*
 * Keeps the current fence list in memory and in a private JSON file, and registers the fences with
 * the Play services geofencing API so that entry events are broadcast to
 * GeofenceBroadcastReceiver. Each change path updates the list and then calls connectAndSetup.
 * That call either runs doSetup at once or sets a flag that onConnected consumes after the client
 * connects. doSetup removes every fence tied to the shared pending intent and then adds the
 * current list. getFence answers lookups from the memory list and loads the file first if the list
 * is still null.
 */
package com.pridelia.choblet.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GeofenceManager 
	implements 
		ResultCallback<Status>, 
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = GeofenceManager.class.getName();
	/**
	 * Name of the file in app-private storage; it holds the raw JSON array last passed in, or "[]"
	 * after clearFences.
	 */
	private static final String FENCES_FILE = "geofences.json";

    private static GeofenceManager mInstance;
    private GoogleApiClient mApiClient;
    /**
     * Null until a set, a clear or a successful file read; getFence and doSetup treat null as
     * having no fences.
     */
    private List<Fence> mFences;
    private Context mContext;
    /**
     * Built once, so fence removal and addition both use the same pending intent.
     */
    private PendingIntent mPendingIntent;
    /**
     * Set when setup is asked for before the client connects; onConnected clears it and then runs
     * doSetup.
     */
    private boolean mFenceOnConnect;
    
    /*
     * Geofence manager singleton.
     */
    private GeofenceManager(Context ctx)
    {
        mContext = ctx;

        mApiClient = new GoogleApiClient.Builder(mContext)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    }
    
    /*
     * Access method for instance.
     */
    public static GeofenceManager get(Context context)
    {
        if (mInstance == null)
            mInstance = new GeofenceManager(context);

        return mInstance;
    }

    /*
     * Sets currently active geofences.
     */
    public void setGeofences(JSONArray fences)
    {
    	// Elements that Fence.parse rejects are dropped from memory, but the file keeps the whole
    	// raw array, so a later read skips them again.
    	mFences = Fence.parse(fences);
    	
    	// Save the fences to a file.
    	writeFencesFile(fences.toString());
    	
    	connectAndSetup();
    }

    /*
     * Clears all active geofences.
     */
    public void clearFences()
    {
    	mFences = new ArrayList<Fence>();
    	// An empty ArrayList prints as "[]", which reads back as an empty JSON array; doSetup then
    	// removes all fences and adds none.
    	writeFencesFile(mFences.toString());
    	connectAndSetup();
    }

    /*
     * Called when the device is booting to restore stored fences.
     */
    public void restoreFencesFromStorage()
    {
    	// If the file cannot be opened, mFences stays as it was; when that is null, doSetup still
    	// removes the registered fences and then stops.
    	readFencesFile();
    	connectAndSetup();
    }
    
    /*
     * Returns fence matching specified id or null 
     * if id is invalid.
     */
    public Fence getFence(int id)
    {
    	// Load fences from storage if they are not in memory yet.
    	if (mFences == null) {
    		readFencesFile();
    	}
    	
    	if (mFences != null) {
    		for (Fence fence : mFences) {
    			if (fence.Id == id) return fence;
    		}
    	}
    	
    	return null;
    }
    
    /*
     * Connect to play services client if needed.
     */
    private void connectAndSetup()
    {
        if (!mApiClient.isConnected())
        {
            Log.i(TAG, "Deferring geofences setup because play services client is not connected yet");
            
            mFenceOnConnect = true;
            
            // Setup is flagged even while a connection is already under way, so the onConnected
            // from that attempt runs it.
            if (!mApiClient.isConnecting())
                mApiClient.connect();
        }
        else
        {
            doSetup();
        }
    }
    
    /*
     * First clears any current geofences and then adds
     * any new geofences.
     */
    private void doSetup()
    {
		// Need to clear all current fences first, then we
		// can setup the new set.
		clearAllFences();
		
		// Removal runs before this check, so a null or empty list still clears whatever was
		// registered.
		if (mFences == null) return;
		
		Log.i(TAG, "Setup " + mFences.size() + " geofences");
				
		List<Geofence> geofences = new ArrayList<Geofence>();
		
		for (int i = 0; i < mFences.size(); i++)
			geofences.add(createGeofence(mFences.get(i)));

		if (geofences.size() == 0) return;
		
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// With INITIAL_TRIGGER_ENTER, a device that is already inside a fence when it is added
		// gets an entry event right away.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER); 
		builder.addGeofences(geofences);
		GeofencingRequest request = builder.build();
		
	    LocationServices.GeofencingApi.addGeofences(
	    		mApiClient,
            request,
            getPendingIntent()
	    ).setResultCallback(this); 
    }

    /*
     * Clears all geofences.
     */
    private void clearAllFences()
    {
        Log.i(TAG, "Clearing all geofences");

        LocationServices.GeofencingApi.removeGeofences(
            mApiClient, getPendingIntent()).setResultCallback(this);
    }
    
    /*
     * Create a geofence instance from specified fence.
     */
    private static Geofence createGeofence(Fence fence)
    {
        // Each fence becomes a circle around Lat and Lng with radius RadiusInMeters, watched for
        // entry only and never expiring; its request id is the fence id as text, which
        // GeofenceIntentService parses back.
        return new Geofence.Builder()
            // Set the request ID of the geofence. This is a string to identify this
            // geofence.
            .setRequestId(String.valueOf(fence.Id))

            .setCircularRegion(
                fence.Lat,
                fence.Lng,
                fence.RadiusInMeters
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build();
    }

    /*
     * Returns pending intent for broadcast service.
     */
    private PendingIntent getPendingIntent()
    {
        if (mPendingIntent == null) {
            Intent intent = new Intent(mContext, GeofenceBroadcastReceiver.class);
            
            // The same component and request code 0 give an equal pending intent on each build, so
            // removeGeofences with it matches the fences that were added with it.
            mPendingIntent = PendingIntent.getBroadcast(
            		mContext, 
            		0, 
            		intent, 
            		PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return mPendingIntent;
    }
    
    /*
     * Geofencing result.
     */
    @Override
    public void onResult(Status status) {
        Log.i(TAG, "Geofencing result: " + status.toString());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Play services connected");

        if (mFenceOnConnect) {
            Log.i(TAG, "Setting up deferred fences");
            mFenceOnConnect = false;
            doSetup();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Play services connection suspended: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Play services connection failed: " + (connectionResult == null ? "" : connectionResult.toString()));
    }

    /*
     * Read the fences file if it has been written.
     */
    private void readFencesFile()
    {
    	try
    	{
        	FileInputStream fs = mContext.openFileInput(FENCES_FILE);
        	StringBuffer sb = new StringBuffer("");
        	
        	byte[] buffer = new byte[1024];
        	int n;
        	
        	while((n = fs.read(buffer)) != -1) {
        		sb.append(new String(buffer, 0, n));
        	}
        	fs.close();
        	
        	String content = sb.toString();
        	
        	// Unparsable content gives an empty list rather than leaving mFences null.
        	mFences = Fence.parse(content);

        	Log.i(TAG, "Parsed " + mFences.size() + " from storage");
    	}
    	catch(IOException ex)
    	{
            // A missing file also ends here and leaves mFences unchanged.
            ex.printStackTrace();
    	}
    }
    
    /*
     * Write fence content to file.
     */
    private void writeFencesFile(String content)
    {
    	try
    	{
        	// MODE_PRIVATE replaces any earlier file content rather than appending to it.
        	FileOutputStream fos = mContext.openFileOutput(FENCES_FILE, 
        			Context.MODE_PRIVATE);
        	
        	OutputStreamWriter writer = new OutputStreamWriter(fos);
        	
        	writer.append(content);
        	writer.flush();
        	writer.close();
        	
        	Log.i(TAG, "Wrote fences file to storage");
    	}
    	catch(IOException ex)
    	{
            ex.printStackTrace();
    	}
    }
}
