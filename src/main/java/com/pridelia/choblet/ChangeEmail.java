/*
 * Lets the signed-in user change their email: the Send button in the action bar checks the input,
 * builds the request body and hands it to sendChange, which posts it off the main thread.
 * ChangePassword reuses setModalActionBar and sendChange, so both screens share the same bar, the
 * same status check and the same close-on-success behaviour. The new email reaches Choblet's
 * stored profile only through the onSuccess callback, after the server answers with status 1.
 */
package com.pridelia.choblet;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelia.choblet.util.AndroidUtils;
import com.pridelia.choblet.util.Fonts;

import org.json.JSONObject;

/**
 * Changes the account's email (request 265); the Send button sits in the modal action bar.
 */
public class ChangeEmail extends Activity {

	EditText newEmailField;
	Choblet choblet = Choblet.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_email);
		newEmailField = (EditText) findViewById(R.id.newEmailInput);

		View vwActionBar = setModalActionBar(this, R.string.changeEmailTitle);
		vwActionBar.findViewById(R.id.textRightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at tap time, and invalid input stops here with a toast, so
				// nothing is sent.
				final String newEmail = newEmailField.getText().toString();
				if (!AndroidUtils.isValidEmail(newEmail)) {
					Toast.makeText(getApplicationContext(), R.string.invalidemail, Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject body = new JSONObject();
				try {
					body.put("requestID", 265);
					body.put("token", choblet.getToken());
					// username still carries the stored email, because setEmail runs only in the
					// success callback.
					body.put("username", choblet.getEmail());
					body.put("newEmail", newEmail);
				} catch (Exception e) {
				}
				// The Runnable runs on the main thread after status 1, so a failed or refused
				// request leaves the stored email as it was.
				sendChange(ChangeEmail.this, body, R.string.changeEmailSuccess, new Runnable() {
					public void run() {
						choblet.setEmail(newEmail);
					}
				});
			}
		});
	}

	/**
	 * Shows the modal action bar with the title and the Send button, and returns its view.
	 */
	static View setModalActionBar(Activity activity, int titleId) {
		// getActionBar returns null when the activity's theme has no action bar, so callers must
		// use a theme that has one.
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources()
				.getColor(R.color.chobletRed)));
		// The custom view takes the place of the hidden home icon and title. Callers find
		// textRightButton in the returned view and attach their own click handler to it.
		View vwActionBar = activity.getLayoutInflater().inflate(R.layout.fragment_modal_actionbar, null);
		actionBar.setCustomView(vwActionBar);
		actionBar.setDisplayShowCustomEnabled(true);

		TextView textTitle = (TextView) vwActionBar.findViewById(R.id.textTitle);
		textTitle.setText(titleId);
		textTitle.setTypeface(Fonts.getHelveticaCondensedBold(activity));
		textTitle.setTextSize(21);
		((TextView) vwActionBar.findViewById(R.id.textRightButton)).setText(R.string.settingsSend);
		return vwActionBar;
	}

	/**
	 * Posts the change; on status 1 it stores the new value, confirms and closes the screen,
	 * else it shows the failure toast.
	 */
	static void sendChange(final Activity activity, final JSONObject body, final int successId,
			final Runnable onSuccess) {
		// The post runs on a background thread, and onPostExecute runs on the main thread, where
		// the toast, the callback and finish can be called.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return services.post(activity, body);
			}

			@Override
			protected void onPostExecute(JSONObject response) {
				// services.post returns null on any network or parse error, and optInt gives 0
				// when status is missing. Null, a missing status and any status other than 1 all
				// lead to the failure toast.
				if (response != null && response.optInt("status") == 1) {
					// The callback runs before the toast and finish, so the stored profile already
					// holds the new value when the screen closes.
					onSuccess.run();
					Toast.makeText(activity, successId, Toast.LENGTH_LONG).show();
					activity.finish();
				} else {
					Toast.makeText(activity, R.string.changeFailed, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
