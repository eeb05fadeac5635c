package com.pridelia.choblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

/**
 * <p>AsyncTask helper class to kick off the AutoLogin service call.</p>
 */
public class AutoLoginTask extends AsyncTask<String, Integer, Integer> {
	
	/**
	 * These fields are written in doInBackground and read in onPostExecute; AsyncTask makes those
	 * writes visible to the UI thread.
	 */
	String m_token;
    int m_status;
    String m_errorMessage;
    int m_errorID;
    int m_responseID;
	
	/**
	 * log tag
	 */
	private static final String TAG = "AutoLoginTask";
	
	/**
	 * context used to get resources
	 */
	private Context m_context;
	
	/**
	 * callback listener
	 */
	private AutoLoginTaskListener m_listener;
	
	/**
	 * constructor to store the context
	 * @param context
	 * @param listener
	 * @param token
	 */
	public AutoLoginTask(Context context, AutoLoginTaskListener listener, String token) {
		this.m_context = context;
		this.m_listener = listener;
		this.m_token = token;
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * Runs off the UI thread and posts request 264 with the stored token. Every failure is logged
	 * and swallowed, so the returned status stays 0 unless the response was parsed at least as far
	 * as "status".
	 */
	@Override
		protected Integer doInBackground(String... paramaters) {
			//response status
	        m_status = 0;
	        
			try{
				Log.d(TAG, "autologin service call started");
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));

				JSONObject body = new JSONObject();
				
				//build the request body
				body.put("requestID", 264);
				body.put("token", m_token);
				
				//serialize the object
				Log.d(TAG, "requestID " + body.opt("requestID"));
				StringEntity se = new StringEntity(body.toString());
				
				try {
					//add the request
					httppost.setEntity(se);
					//execute the request
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					String loginResponse = services.inputStreamToString(is).toString();
					Log.d(TAG,loginResponse);
					JSONObject responseBody = new JSONObject(loginResponse);
					// Fields are assigned in this order. If a later key is missing, the earlier
					// values stay set, the rest keep their defaults (0 or null), and the device
					// token update is skipped.
					m_responseID = responseBody.getInt("responseID");
					m_status = responseBody.getInt("status");
					m_errorID = responseBody.getInt("errorID");
					m_errorMessage = responseBody.getString("errorMessage");					
					Log.d(TAG, responseBody.toString());
					//run an update on the device token after the response has been parsed.
					GcmDeviceTokenUtil.Update(m_context);

				} catch (Exception e) {
					Log.d(TAG, "Exception 332: " + e);
					e.printStackTrace();
				}
			} catch(Throwable t){
				Log.i("Animation", "Thread  exception " + t);
			}  
			
			return m_status;
		}

	/**
	 * Reports the fields, not the returned value. A call that failed before parsing therefore
	 * reports 0, 0, 0 and a null message.
	 */
	@Override
		protected void onPostExecute(Integer response) {
			//update the calling activity about the auto login attempt
			if(m_listener!=null){
				m_listener.onAutoLoginResult(m_responseID,m_status,m_errorID,m_errorMessage);
			}
		}

}
