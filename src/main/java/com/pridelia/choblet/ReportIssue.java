/*
 * Screen where the user types a comment about a problem and sends it from a custom red action bar.
 * The send button starts a background post with requestID 261, the comment and the stored email.
 * The reply's "status" field is kept in an activity field, and onPostExecute uses it to choose
 * between opening the collection screen and showing a failure toast. The comment and status pass
 * between the task and the activity through shared fields, not through the task's result.
 */
package com.pridelia.choblet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelia.choblet.util.Fonts;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ReportIssue extends Activity {

	EditText commentField;
	String comment;
	private static final String TAG = "SignUp Activity";
	JSONObject responseBody, jsonResponse;
	int status;
	Choblet choblet = Choblet.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_report_issue);
		
		commentField = (EditText) findViewById(R.id.comment);

		ActionBar actionBar = getActionBar();
		// Without an action bar the method ends here, and there is no send button, because that
		// button lives in the custom action bar view.
		if (actionBar == null)
			return;
		
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.chobletRed)));

		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent; setCustomView attaches it below.
		View vwActionBar = inflater.inflate(R.layout.fragment_modal_actionbar,
				null);

		actionBar.setCustomView(vwActionBar);
		actionBar.setDisplayShowCustomEnabled(true);
		
		TextView textTitle = (TextView) vwActionBar.findViewById(R.id.textTitle);
		textTitle.setText(getString(R.string.reportIssueMessage));
		textTitle.setTypeface(Fonts.getHelveticaCondensedBold(ReportIssue.this));
		textTitle.setTextSize(21);
		
		if (vwActionBar != null)
		{
			TextView textRightButton = (TextView) vwActionBar.findViewById(R.id.textRightButton);
			textRightButton.setText(getString(R.string.settingsSend));
			textRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap starts a new task with its own progress dialog.
					new reportIssueServiceCall().execute();
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home returns true after finish, so the item counts as handled; other items go to the
	    // default handling.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // this is the top left button
	            finish();
	        	return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}// end onOptionsItemSelected

	/**
	 * Posts the comment behind a progress dialog, then moves to the collection screen once the
	 * server took it.
	 */
	private class reportIssueServiceCall extends
			AsyncTask<String, Integer, JSONObject> {

		private ProgressDialog dialog = new ProgressDialog(ReportIssue.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getResources().getString(R.string.pleaseWait));
			this.dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
			this.dialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... paramaters) {
			try {
				// Read on the background thread and stored in the comment field before the body is
				// built.
				comment = commentField.getText().toString();
				
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
				JSONObject body = new JSONObject();
				body.put("requestID", 261);
				body.put("comment", comment);
				// The username is the email held in Choblet, not anything typed on this screen.
				body.put("username", choblet.getEmail());
				String params = body.toString();
				Log.d(TAG, params);

				StringEntity se = new StringEntity(params);

				try {
					httppost.setEntity(se);
					// make a request to the server and get response
					HttpResponse response = httpclient.execute(httppost);

					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					String serviceResponse = services.inputStreamToString(is).toString();
					Log.d(TAG, serviceResponse);

					// A parse failure is logged with the raw reply. jsonResponse then keeps its
					// earlier value, which is null on the first send, and the next line throws
					// into the catch below.
					try {
						jsonResponse = new JSONObject(serviceResponse);
					} catch (Exception e) {
						Log.d(TAG, "Exception response creation : " + e);
						e.printStackTrace();
						Log.d(TAG, serviceResponse);
					}

					Log.d(TAG, jsonResponse.toString());
					// status is set only from a parsed reply. On any failure it keeps its previous
					// value, which is 0 until a reply has been parsed.
					status = Integer.parseInt(jsonResponse.getString("status"));

				} catch (Exception e) {
					Log.d(TAG, "Exception : " + e);
					e.printStackTrace();
				}
			} catch (Throwable t) {
				Log.i("Animation", "Thread  exception " + t);
			}

			return responseBody;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			// The dialog is dismissed before the result is acted on, in both branches.
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			// Any outcome but status 1 stays on this screen with a message.
			if (status == 1) {
				// On success the collection screen is started, and this activity is not finished.
				Intent intent = new Intent(ReportIssue.this, CollectionActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(ReportIssue.this, R.string.changeFailed, Toast.LENGTH_LONG).show();
			}
		}
	}
}
