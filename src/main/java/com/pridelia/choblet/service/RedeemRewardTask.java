package com.pridelia.choblet.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pridelia.choblet.services;

import org.json.JSONObject;

/**
 * <p>
 * AsyncTask helper class to kick off a redeem reward service call in the background
 * </p>
 */
public class RedeemRewardTask extends AsyncTask<String, Integer, Integer> {

	private static final String TAG = "RedeemRewardTask";

	private boolean m_sitDown;
	private String m_token;
	private int m_rewardID;
	private Context m_context;
	private RedeemRewardTaskListener m_listener;

	public RedeemRewardTask(boolean sitDown, String token, int rewardID, Context context,
			RedeemRewardTaskListener listener) {
		this.m_sitDown = sitDown;
		this.m_token = token;
		this.m_rewardID = rewardID;
		this.m_context = context;
		this.m_listener = listener;
	}

	/**
	 * Posts request 258 with the token, reward ID and whether the place is sit-down. Returns the
	 * response's status, or 0 if the request or parse failed.
	 */
	@Override
	protected Integer doInBackground(String... paramaters) {
		try {
			JSONObject body = new JSONObject();
			body.put("requestID", 258);
			body.put("token", m_token);
			body.put("rewardID", String.valueOf(m_rewardID));
			body.put("sitDown", m_sitDown ? 1 : 0);
			return services.post(m_context, body).getInt("status");
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e);
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer status) {
		if (m_listener != null)
			m_listener.onRedeemedReward(status);
	}
}
