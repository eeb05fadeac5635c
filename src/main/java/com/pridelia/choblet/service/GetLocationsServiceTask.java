/*
 * Reads the last known device location and posts it to the service on a background thread. When
 * the reply status is 1, the reply's "body" objects are stored in LocationsSingleton. If the task
 * was built with forFences true, a second request that sends the Choblet token reuses the same
 * client and post object to fetch geofences. Those go to GeofenceManager on status 1, and the
 * fences are cleared on any other status or on failure. The last status parsed goes to the
 * listener.
 */
package com.pridelia.choblet.service;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.Choblet;
import com.pridelia.choblet.LocationsSingleton;
import com.pridelia.choblet.R;
import com.pridelia.choblet.location.CurrentLocationManager;
import com.pridelia.choblet.location.GeofenceManager;
import com.pridelia.choblet.services;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationsServiceTask extends AsyncTask<String, Integer, Integer> {
	
	private String m_email;

    /**
     * Shared app object whose token is sent with the geofence request.
     */
    Choblet choblet = Choblet.getInstance();

    /**
     * toggle whether the geofences are reloaded from the api response.
     */
    private boolean m_reloadFences;
	
	/**
	 * log tag
	 */
	private static final String TAG = "GetLocationsServiceTask";
	
	/**
	 * context used to get resources
	 */
	private Context m_context;
	
	/**
	 * callback listener
	 */
	private GetLocationsServiceTaskListener m_listener;
	
	/**
	 * constructor to store the context, listener, user email and whether
	 * the geofences should be reloaded
	 * @param context 
	 * @param listener
	 * @param email
	 * @param forFences
	 */
	public GetLocationsServiceTask(Context context, GetLocationsServiceTaskListener listener, String email, boolean forFences) {
		this.m_context = context;
		this.m_listener = listener;
		this.m_email = email;
        // When this is false, doInBackground skips the geofence request and leaves the current
        // fences untouched.
        this.m_reloadFences = forFences;
	}

	@Override
	protected void onPreExecute() {
	}
	

	@Override
	protected Integer doInBackground(String... paramaters) {
		Integer status = 0;

        Location loc = CurrentLocationManager.get(m_context.getApplicationContext()).getLastLocation();
        Log.i(TAG, "GetLocationsServiceTask with reloadFences = " + m_reloadFences);


		try{
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
			String serviceResponse;
			//get the locations
			JSONObject body = new JSONObject();
			
			//build the request body

            if (Choblet.getInstance().isGuestUser()) {
                //this is a guest token. use the guest api call.
                body.put("requestID", 274);
            } else {
                // Registered users send this request ID with their email as "username". The guest
                // branch above sends neither.
                body.put("requestID", 249);
                body.put("username", m_email);
            }
			// The last known location read before the try block supplies the lat and lon for the
			// locations request.
			body.put("lat", loc.getLatitude());
			body.put("lon", loc.getLongitude());

			//serialize the object
			String params = body.toString();
			Log.d(TAG, params);
			StringEntity se = new StringEntity(params);				
			
			try {
				//add the request
				httppost.setEntity(se);
				//execute the request
				HttpResponse response = httpclient.execute(httppost);
				
				HttpEntity entity = response.getEntity();
				
				InputStream is = entity.getContent();
				
				serviceResponse = services.inputStreamToString(is).toString();
                //set the Locations
                JSONObject responseBody = new JSONObject(serviceResponse);
                // The status arrives as a string and is parsed with Integer.parseInt. A
                // non-numeric value throws into the catch below and leaves status at 0.
                status = Integer.parseInt(responseBody.getString("status"));
                if(status == 1){
                    JSONArray locationArray = responseBody.getJSONArray("body");
                    // For example, a body of two location objects becomes a two-element list that
                    // is passed to setLocations. On any status other than 1, setLocations is not
                    // called.
                    ArrayList<JSONObject> listdata = new ArrayList<JSONObject>();
                    if(locationArray!=null){
                        for (int i=0;i<locationArray.length();i++){
                            listdata.add((JSONObject) locationArray.get(i));
                        }
                    }
                    Log.d(TAG, "locationArray" + locationArray.toString());
                    LocationsSingleton locationSingleton = LocationsSingleton.get(m_context.getApplicationContext());
                    locationSingleton.setLocations(listdata);
                    Log.d(TAG, "listdata" + listdata.toString());
                }
				Log.d(TAG, serviceResponse);
			} catch (Exception e) {
				Log.d(TAG, "Exception login1: " + e);
				e.printStackTrace();
			}

            //if we need to reload the geofences
            if (m_reloadFences) {
                //get the geofences

                //build the request body
                body = new JSONObject();
                // The same client and HttpPost are reused with a new entity. This request
                // identifies the user by the Choblet token, not by email.
                body.put("requestID", 275);
                body.put("token", choblet.getToken());

                //serialize the object
                params = body.toString();
                Log.d(TAG, "requestID " + body.opt("requestID"));
                se = new StringEntity(params);
                try {
                    //add the request
                    httppost.setEntity(se);
                    //execute the request
                    HttpResponse response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    serviceResponse = services.inputStreamToString(is).toString();
                    //set the Fences
                    JSONObject responseBody = new JSONObject(serviceResponse);
                    status = Integer.parseInt(responseBody.getString("status"));
                    // Only status 1 loads fences. Any other status, like an exception in the catch
                    // below, clears them through GeofenceManager.
                    if(status == 1){
                        Log.i(TAG, "Status 1 from api call");
                        JSONArray fencesArray = responseBody.getJSONArray("body");
                        GeofenceManager.get(m_context.getApplicationContext()).setGeofences(fencesArray);
                    } else {
                        GeofenceManager.get(m_context.getApplicationContext()).clearFences();
                        Log.e(TAG, "Status nonzero from api call");
                    }
                } catch (Exception e) {
                    GeofenceManager.get(m_context.getApplicationContext()).clearFences();
                    Log.d(TAG, "Exception login1: " + e);
                    e.printStackTrace();
                }
            }

		} catch (Exception e) {
			Log.d(TAG, "Exception login2: " + e);
			e.printStackTrace();
		}
		// Returns the geofence status if that request's reply was parsed, and otherwise the
		// locations status. It is 0 if neither was parsed.
		return status;
	}

	@Override
	protected void onPostExecute(Integer status) {
		//report back to the activity if any
		if(m_listener!=null){
			// The listener sees only this status; the locations and fences themselves are kept in
			// their singletons.
			m_listener.onGetLocationsService(status);
		}		
	}

}
