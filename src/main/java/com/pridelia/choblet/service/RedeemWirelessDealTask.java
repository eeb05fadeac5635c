package com.pridelia.choblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.Choblet;
import com.pridelia.choblet.services;

import org.json.JSONObject;

/**
 * <p>
 * AsyncTask helper class to kick off a redeem deal service call for a sit-down place in the
 *    background
 * </p>
 */
public class RedeemWirelessDealTask extends AsyncTask<String, Integer, JSONObject> {

	private static final String TAG = "RedeemWirelessDealTask";

	private String m_dealID;
	private RedeemWirelessDealTaskListener m_listener;
	private Context m_context;
	Choblet choblet = Choblet.getInstance();

	public RedeemWirelessDealTask(RedeemWirelessDealTaskListener listener,
			Context context, String DealID) {
		this.m_listener = listener;
		this.m_context = context;
		this.m_dealID = DealID;
	}

	/**
	 * Posts request 253 with the shared email and token plus the deal ID. Returns the parsed
	 * response, or null if the request or parse failed.
	 */
	@Override
	protected JSONObject doInBackground(String... paramaters) {
		try {
			JSONObject body = new JSONObject();
			body.put("requestID", 253);
			body.put("username", choblet.getEmail());
			body.put("token", choblet.getToken());
			body.put("dealID", m_dealID);
			return services.post(m_context, body);
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e);
			return null;
		}
	}

	/**
	 * The listener gets "body" as a string, or "-1" when there is no response or no body.
	 */
	@Override
	protected void onPostExecute(JSONObject response) {
		if (m_listener != null) {
			try {
				m_listener.onRedeemWirelessDeal(response.getString("body"));
			} catch (Exception e) {
				m_listener.onRedeemWirelessDeal("-1");
			}
		}
	}
}
