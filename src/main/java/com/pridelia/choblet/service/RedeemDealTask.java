package com.pridelia.choblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.Choblet;
import com.pridelia.choblet.R;
import com.pridelia.choblet.services;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * <p>
 * AsyncTask helper class to kick off a redeem deal service call in the 
 *    background
 * </p>
 */
public class RedeemDealTask extends AsyncTask<String, Integer, JSONObject> {
	
	
	private String m_dealID;
	
	/**
	 * log tag
	 */
	private static final String TAG = "RedeemDealTask";
	
	Choblet choblet = Choblet.getInstance();


    /**
	 * callback listener
	 */
	private RedeemDealTaskListener m_listener;
	
	/**
	 * context used to get resources
	 */
	private Context m_context;
	
	/**
	 * constructor to store the context and deal id
	 * @param listener
	 * @param context
	 * @param DealID
	 */
	public RedeemDealTask(RedeemDealTaskListener listener,
			Context context, String DealID) {
		this.m_listener = listener;
		this.m_context = context;
		this.m_dealID = DealID;
	}

	/**
	 * Posts request 252 with the shared email and token plus the deal ID. Returns the parsed
	 * response, or null if the request or parse failed.
	 */
	@Override
	protected JSONObject doInBackground(String... paramaters) {
		// Null tells onPostExecute that no response was parsed.
		JSONObject responseBody = null;
		try{
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
			JSONObject body = new JSONObject();
			
			//build the request body
			body.put("requestID", 252);
            body.put("username", choblet.getEmail());
			body.put("token", choblet.getToken());
			body.put("dealID", m_dealID);
			
			//serialize the object
			Log.d(TAG, "requestID " + body.opt("requestID"));
			StringEntity se = new StringEntity(body.toString());
			
			//get the response
			try {
				//add the request
				httppost.setEntity(se);
				//execute the request
				HttpResponse response = httpclient.execute(httppost);								
				HttpEntity entity = response.getEntity();									
				InputStream is = entity.getContent();
				String serviceResponse = services.inputStreamToString(is).toString();
				Log.d(TAG, serviceResponse);
				responseBody = new JSONObject(serviceResponse);
				Log.d(TAG, serviceResponse);
				Log.d(TAG, responseBody.toString());
			} catch (Exception e) {
				Log.d(TAG, "Exception login1: " + e);
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception login2: " + e);
			e.printStackTrace();
		}
					
		return responseBody;
	}

	/**
	 * A null response or a missing "body" throws inside the try, and the listener then gets "-1";
	 * otherwise it gets "body" as a string.
	 */
	@Override
	protected void onPostExecute(JSONObject response) {
		if(m_listener!=null){
            try {
            	m_listener.onRedeemDeal(response.getString("body"));
			} catch (Exception e) {
				e.printStackTrace();
				// "-1" is this class's failure marker, separate from anything the server sends.
				m_listener.onRedeemDeal("-1");
			}
		}		
	}

}
