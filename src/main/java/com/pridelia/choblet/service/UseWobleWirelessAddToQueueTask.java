package com.pridelia.choblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.services;

import org.json.JSONObject;

/**
 * <p>
 * AsyncTask helper class that adds the user to a sit-down place's queue in the background
 * </p>
 */
public class UseWobleWirelessAddToQueueTask extends AsyncTask<String, Integer, Integer> {

	private static final String TAG = "UseWobleWirelessAddToQueueTask";

	private String m_token;
	private String m_locationID;
	private Context m_context;
	private UseWobleWirelessAddToQueueTaskListener m_listener;

	public UseWobleWirelessAddToQueueTask(String token, String locationID, Context context,
			UseWobleWirelessAddToQueueTaskListener listener) {
		this.m_token = token;
		this.m_locationID = locationID;
		this.m_context = context;
		this.m_listener = listener;
	}

	/**
	 * Posts request 259 with the token and location ID. Returns the response's status, or 0 if
	 * the request or parse failed.
	 */
	@Override
	protected Integer doInBackground(String... paramaters) {
		try {
			JSONObject body = new JSONObject();
			body.put("requestID", 259);
			body.put("token", m_token);
			body.put("locationID", m_locationID);
			return services.post(m_context, body).getInt("status");
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e);
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer status) {
		if (m_listener != null)
			m_listener.onUseWobleWirelessAddToQueue(status);
	}
}
