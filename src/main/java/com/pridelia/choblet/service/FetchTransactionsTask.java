/*
 * Posts the stored token, the email as "username" and page "0" on a background thread. It then
 * copies the reply's header fields into this task's fields and collects each element of the
 * reply's "body" array into m_arrTransactions. onPostExecute always passes that list to the
 * listener, even when the call failed. After a failure the list may be empty or hold only the
 * items added before it.
 */
package com.pridelia.choblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.R;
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

/**
 * <p>
 * AsyncTask helper class to kick off the rest service's
 * fetch transactions service call
 * </p>
 */
public class FetchTransactionsTask  extends AsyncTask<String, Integer, Integer> {
	
	String m_email;
	String m_token;
    ArrayList<JSONObject> m_arrTransactions;
    /**
     * Header fields copied from the reply in doInBackground. m_status is reset to 0 there, and the
     * others keep their defaults when the call fails first. None of them reach the listener.
     */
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
	private FetchTransactionsTaskListener m_listener;
	
	/**
	 * Constructor to store the token and username.
	 * @param context
	 * @param listener
	 * @param email
	 * @param token
	 */
	public FetchTransactionsTask(Context context, 
            FetchTransactionsTaskListener listener,
            String email, String token) {
		this.m_context = context;
		this.m_listener = listener;
		this.m_email = email;
		this.m_token = token;
        // The list is created up front, so onPostExecute always hands the listener a non-null
        // list, which is empty if nothing was parsed.
        m_arrTransactions = new ArrayList<JSONObject>();
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Integer doInBackground(String... paramaters) {
		//response status
        m_status = 0;
        
		try{
			HttpClient httpclient = services.getNewHttpClient();
			HttpPost httppost = new HttpPost(m_context.getResources().getString(R.string.url));
			JSONObject body = new JSONObject();
			
			//build the request body
			
			body.put("requestID", 254);
			body.put("token", m_token);
			body.put("username", m_email);
			body.put("page", "0");
			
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
				
				String strResponse = services.inputStreamToString(is).toString();
				Log.d(TAG,strResponse);
				
				JSONObject jsonResponse = new JSONObject(strResponse);
				m_responseID = jsonResponse.getInt("responseID");
				m_status = jsonResponse.getInt("status");
				m_errorID = jsonResponse.getInt("errorID");
				// Every header field is read with getInt or getString, so a reply missing any of
				// them throws before "body" is read, and the list stays empty.
				m_errorMessage = jsonResponse.getString("errorMessage");
				
				JSONArray transactions = jsonResponse.getJSONArray("body");				
				
				if(transactions!=null){ 
				    // For example, a body array of three objects adds three entries in order. An
				    // element that is not a JSONObject throws ClassCastException, which the catch
				    // below logs, and the entries already added are kept.
				    for (int i=0;i<transactions.length();i++){
					    m_arrTransactions.add((JSONObject) transactions.get(i));
				    } 
				}
			} catch (Exception e) {
				Log.d(TAG, "Exception 332: " + e);
				e.printStackTrace();
			}
		} catch(Throwable t){
			Log.i("Animation", "Thread  exception " + t);
		}  
		// onPostExecute does not use this return value; it reads only m_arrTransactions.
		return m_status;
	}

	@Override
	protected void onPostExecute(Integer response) {
		//hand the fetched transactions to the calling activity
		if(m_listener!=null){
			m_listener.onFetchedTransactions(m_arrTransactions);
		}		
    }
}
