/*
 * Sends every API request. post serialises a JSON body, sends it in an HTTP POST to the URL held
 * in the url string resource, reads the whole answer as UTF-8 and parses it as a JSONObject.
 * Callers such as ChangeEmail.sendChange and the service tasks run post off the main thread and
 * treat a null result as failure.
 */
package com.pridelia.choblet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * HTTP helpers shared by the service calls.
 */
public class services {

	/**
	 * Used both as the connect timeout and as the socket read timeout. A server that stays silent
	 * for 15000 ms at either stage makes the call throw, and post then returns null.
	 */
	private static final int TIMEOUT_MS = 15000;

	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		return new DefaultHttpClient(params);
	}

	/**
	 * The lines are joined without their line breaks. For a JSON answer this loses nothing the
	 * parser needs.
	 */
	public static StringBuilder inputStreamToString(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null)
			sb.append(line);
		reader.close();
		return sb;
	}

	/**
	 * Posts the request body to the API and returns the parsed answer, or null when the call or
	 * the parse failed.
	 */
	public static JSONObject post(Context context, JSONObject body) {
		// The HTTP status code is not read. Only whether the answer parses as JSON decides between
		// a result and null, and every exception, from a bad URL to a timeout, ends in null.
		try {
			HttpPost httppost = new HttpPost(context.getResources().getString(R.string.url));
			httppost.setEntity(new StringEntity(body.toString()));
			HttpResponse response = getNewHttpClient().execute(httppost);
			String answer = inputStreamToString(response.getEntity().getContent()).toString();
			return new JSONObject(answer);
		} catch (Exception e) {
			Log.d("services", "Exception: " + e);
			return null;
		}
	}
}
