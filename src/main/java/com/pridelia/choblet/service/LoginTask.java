/*
 * Logs a user in with email and password. The constructor saves both credentials on the Choblet
 * instance, and doInBackground posts them to the service. On status 1 it copies the token and
 * profile fields from the reply's "body" into Choblet and then updates the device token. The
 * status, error ID and error message kept in fields reach the listener on the UI thread. If the
 * call fails before the reply is parsed, the listener sees status 0, error ID 0 and a null
 * message.
 */
package com.pridelia.choblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.Choblet;
import com.pridelia.choblet.R;
import com.pridelia.choblet.services;
import com.pridelia.choblet.util.GcmDeviceTokenUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Integer, Integer> {
	
	private String m_email;
    private String m_password;
	
	/**
	 * login log tag
	 */
	private static final String TAG = "LoginTask";
	
	/**
	 * context used to get resources
	 */
	private Context m_context;
	
	/**
	 * callback listener
	 */
	private LoginTaskListener m_listener;

    /**
     * Shared app object: it receives the credentials in the constructor and the profile after a
     * successful login.
     */
    private Choblet choblet = Choblet.getInstance();
    
    //login response fields
    private int m_status;
    private String m_errorMessage;
    private int m_errorID;
    private int m_responseID;

    
	
	/**
	 * constructor to store the context and credentials
	 * @param context
	 * @param email
	 * @param password
	 * @param listener
	 */
	public LoginTask(Context context, String email, String password, LoginTaskListener listener) {
		this.m_context = context;
		this.m_listener = listener;
		this.m_email = email;
		this.m_password = password;
		
        // The credentials are stored on Choblet as soon as the task is built, whatever the login's
        // outcome.
        choblet.setEmail(email);
        choblet.setPassword(password);
	}

	@Override
	protected void onPreExecute() {
	}
	

	@Override
	protected Integer doInBackground(String... paramaters) {		

		try{
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
			httppost.setHeader("Content-Type", "application/json");
			JSONObject body = new JSONObject();
			
			//build the request body
			body.put("requestID", 255);
			body.put("username", m_email);
			body.put("password", m_password);
			// deviceID is sent empty. The device token is updated separately through
			// GcmDeviceTokenUtil.Update after a successful login.
			body.put("deviceID", "");
			
			//serialize the object
			Log.d(TAG, "login request for " + m_email);
			StringEntity se = new StringEntity(body.toString());				
			
			try {
				//add the request
				httppost.setEntity(se);
				//execute the request
				HttpResponse response = httpclient.execute(httppost);
				
				HttpEntity entity = response.getEntity();
				
				InputStream is = entity.getContent();
				
				Log.d(TAG,is.toString());
				
				String loginResponse = services.inputStreamToString(is).toString();
				Log.d(TAG,"response received");
				
				JSONObject responseBody = new JSONObject(loginResponse);
		
				// These header fields are read with getInt or getString, so a reply missing any of
				// them throws into the catch below and the profile copy is skipped.
				m_status = responseBody.getInt("status");
				m_errorID = responseBody.getInt("errorID");
				m_errorMessage = responseBody.getString("errorMessage");
				Log.d(TAG, "status " + m_status + ", errorID " + m_errorID);

                if(m_status==1){
					// On success the profile is nested under "body". Each field is read with
					// getString, so one missing key stops the copy partway: earlier fields stay
					// set on Choblet and the device-token update is skipped.
					responseBody = responseBody.getJSONObject("body");
					
                    // The UUID becomes the Choblet token that other tasks send as "token".
                    choblet.setToken(responseBody.getString("UUID"));
                    choblet.setTotalSavings(responseBody.getString("totalSavings"));
                    choblet.setTotalDonations(responseBody.getString("totalDonations"));
                    choblet.setLoginCount(responseBody.getString("loginCount"));
                    choblet.setDefaultTipPercent(responseBody.getString("defaultTipPercent"));
                    choblet.setUserType(responseBody.getString("userType"));
                    choblet.setHasPhoto(responseBody.getString("hasPhoto"));
                    choblet.setZipCode(responseBody.getString("zipCode"));
                    choblet.setSchoolID(responseBody.getString("schoolID"));
                    choblet.setRegionID(responseBody.getString("regionID"));
                    choblet.setCardCode(responseBody.getString("cardCode"));
                    choblet.setFirstName(responseBody.getString("firstName"));
                    choblet.setLastName(responseBody.getString("lastName"));
                    // The email saved in the constructor is overwritten with the server's
                    // "username" value.
                    choblet.setEmail(responseBody.getString("username"));
					
					//run an update on the device token after a successful login.
					GcmDeviceTokenUtil.Update(m_context);
					
				}	
                // The token and profile stay out of the log.
                Log.d(TAG, "256 status " + m_status);

			} catch (Exception e) {
				Log.d(TAG, "Exception Line 262: " + e);
				e.printStackTrace();
			}
		} catch(Throwable t){
			Log.i("Animation", "Thread  exception " + t);
		}           
		// onPostExecute ignores this return value and reads the fields directly.
		return m_status;
	}

	@Override
	protected void onPostExecute(Integer response) {
		//report back to the activity if any
		if(m_listener!=null){
			m_listener.onLoginResult(m_status, m_errorID,m_errorMessage);
		}		
	}

}
