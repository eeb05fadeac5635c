/*
 * Registers the device with Google Cloud Messaging and reports the resulting device token to the
 * app's server. The JSON body also carries the signed-in user's email and token from the Choblet
 * singleton. gcm.register is a blocking network call, so Update must run off the main thread.
 * Every failure is logged and swallowed, and the caller gets no result.
 */
package com.pridelia.choblet.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelia.choblet.Choblet;
import com.pridelia.choblet.R;
import com.pridelia.choblet.services;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class GcmDeviceTokenUtil {
	private static final String TAG = "GcmDeviceTokenUtil"; 

	public static void Update(Context context){
		Choblet choblet = Choblet.getInstance();
		try{
			String SENDER_ID = "YOUR_GCM_SENDER_ID";
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String device_token = gcm.register(SENDER_ID);
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url));
			JSONObject body = new JSONObject();
			body.put("requestID", 268);
			body.put("username", choblet.getEmail());
			body.put("token", choblet.getToken());
			body.put("deviceToken", device_token);
			StringEntity se = new StringEntity(body.toString());
			// The inner try covers only sending the request and reading the reply; registration
			// and body-building errors reach the outer catch, and both catches only log.
			try {
				httppost.setEntity(se); 
				HttpResponse response = httpclient.execute(httppost);

				String responseBody = services.inputStreamToString(response.getEntity().getContent()).toString(); 

				Log.d(TAG, responseBody);
			} catch(Exception e) {
				Log.d(TAG, "Exception " + TAG + ": " + e);
				e.printStackTrace();
			}
		}catch(Exception e) {
			Log.d(TAG, "Exception " + TAG + ": " + e);
			e.printStackTrace();
		}

	}
}
