/*
 * Shows a progress dialog the user cannot cancel, then on a background thread posts a body holding
 * only request ID 250 to the service URL and parses the reply's "body" string into a JSONArray of
 * schools. onPostExecute dismisses the dialog and passes the array to the listener on the UI
 * thread. Every path returns an array, which stays empty unless "body" was parsed.
 */
package com.pridelia.choblet.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.R;
import com.pridelia.choblet.services;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Helper AsyncTask to asynchronously fetch the list of schools.</p>
 */
class FetchSchoolsTask extends AsyncTask<String, Integer, JSONArray> {
	
	/**
	 * callback listener
	 */
	private FetchSchoolsTaskListener m_listener;
	
	/**
	 * log tag
	 */
	private static final String TAG = "Login Activity";
	private Context m_context;

	private ProgressDialog m_dialog;
	
	/**
	 * Constructor to set the context, and a callback listener
	 * @param context
	 * @param listener
	 */
	public FetchSchoolsTask(Context context, FetchSchoolsTaskListener listener){
		super();
		m_context = context;
		m_listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog is built on the UI thread before doInBackground starts, and onPostExecute
		// relies on m_dialog having been set here.
		m_dialog = new ProgressDialog(m_context);
		m_dialog.setMessage(m_context.getResources().getString(R.string.pleaseWait));
		m_dialog.setIndeterminateDrawable(m_context.getResources().getDrawable(R.drawable.spinning_wheel) );
		m_dialog.setCancelable(false);
		m_dialog.show();
	}
	
	@Override
	protected JSONArray doInBackground(String... paramaters) {
			// Starts as an empty array, so an early return or a caught failure still gives the
			// listener an empty list.
			JSONArray schools = new JSONArray();
			try{
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
				JSONObject body = new JSONObject();
				body.put("requestID", 250);
				String params = body.toString();
				Log.d(TAG, params);
				StringEntity se = new StringEntity(params);
				HttpResponse response;
				HttpEntity entity = null;
				JSONObject jsonResponse = null;
				try {
					httppost.setEntity(se);
					response = httpclient.execute(httppost);
					entity = response.getEntity();
					InputStream is = entity.getContent();
					Log.d(TAG, "is: " + is.toString());
					String serviceResponse = services.inputStreamToString(is).toString();
					Log.d(TAG,"serviceResponse" + serviceResponse);
					jsonResponse = new JSONObject(serviceResponse);						
					// The school list arrives as a string under "body", so it is parsed a second
					// time into an array. A JSONException thrown here goes to the outer catch,
					// which leaves schools empty.
					schools = new JSONArray(jsonResponse.getString("body"));
				} catch (ClientProtocolException e) {						
					Log.d(TAG, "ClientProtocolException");
					e.printStackTrace();
					return schools;
				} catch (IOException e) {
					Log.d(TAG, "IOException" + e);
					e.printStackTrace();
					return schools;
				}
				// Releases the response stream once reading is done. A failure to release it is
				// only printed and does not change the result.
				if(entity!=null){
					try {
						entity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, jsonResponse.toString());
			} catch(Throwable t){
				Log.i("Animation", "Thread  exception " + t);
			}
			return schools;
		}

	@Override
		protected void onPostExecute(JSONArray schools) {	
			//clear the dialog
			if(m_dialog.isShowing()){
				// The dialog is dismissed only if it is still showing. The listener is then called
				// even when the fetch failed, and gets the empty array in that case.
				m_dialog.dismiss();
			}
			//update the caller with the result of the fetch schools service call attempt
			if(m_listener!=null){
				m_listener.onFetchedSchools(schools);
			}
		}

}
