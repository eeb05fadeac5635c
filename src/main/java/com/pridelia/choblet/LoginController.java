/*
 * Login screen that checks the typed email and password, runs LoginTask, and on success loads
 * nearby locations before opening the collection screen. The progress dialog shown before
 * LoginTask stays up through the locations fetch. It is dismissed on failure in onLoginResult or
 * when the activity resumes. Forgot-password asks for confirmation, then posts a reset request in
 * the background and shows the server's status in a toast. The email field is pre-filled from
 * Choblet and shared with the listener callbacks through the email member.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelia.choblet.service.FetchSchoolsTaskListener;
import com.pridelia.choblet.service.GetLocationsServiceTask;
import com.pridelia.choblet.service.GetLocationsServiceTaskListener;
import com.pridelia.choblet.service.LoginTask;
import com.pridelia.choblet.service.LoginTaskListener;
import com.pridelia.choblet.util.AndroidUtils;
import com.pridelia.choblet.util.Fonts;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginController extends Activity implements
		FetchSchoolsTaskListener, GetLocationsServiceTaskListener, LoginTaskListener {

	private static final String TAG = "Login Activity";
	private EditText emailET, passwordET;
	private Button loginBtn;
	private TextView signUpBtn, forgotPasswordBtn;
	private SharedPreferences prefs;
	private String email, password;
	JSONObject responseBody;
	/**
	 * Shared app state. getEmail supplies the last known email, which pre-fills the form.
	 */
	Choblet choblet = Choblet.getInstance();
	/**
	 * Intent extra key under which onFetchedSchools passes the schools array as a JSON string.
	 */
	static final String SCHOOLS = "com.pridelia.choblet.SCHOOLS";
	int status;
	ProgressDialog m_dialogProgress = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate(Bundle) called");

		getActionBar().hide();
		// this sets the activity to full screen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_login);
		emailET = (EditText) findViewById(R.id.emailInput);
		passwordET = (EditText) findViewById(R.id.passwordInput);

		email = choblet.getEmail();

		// With a remembered email, focus moves to the password field and the soft keyboard is
		// forced open so the user can type at once.
		if (email != null && !email.isEmpty()) {
			emailET.setText(email);
			if (passwordET.requestFocus()) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}

		// Assign button to variable and add onClick event.
		loginBtn = (Button) findViewById(R.id.btnLogin);
		loginBtn.setTypeface(Fonts.getHelveticaCondensedBold(LoginController.this));
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored in fields because onLoginResult reuses email for the locations request.
				email = emailET.getText().toString();
				password = passwordET.getText().toString();
				if (!AndroidUtils.isValidEmail(email))
				{
					Toast.makeText(LoginController.this, R.string.invalidemail, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Passwords under 5 characters, which sign-up refuses too, are rejected here and
					// no request is made.
					if (password.length() < 5) {
						Toast.makeText(LoginController.this,
								R.string.badLoginData, Toast.LENGTH_SHORT)
								.show();
					} else {
						m_dialogProgress = new ProgressDialog(LoginController.this);
						m_dialogProgress.setMessage(getResources().getString(R.string.pleaseWait));
						m_dialogProgress.setCancelable(false);
						m_dialogProgress.show();

						// The activity is both the context and the listener, so onLoginResult is
						// called back here.
						new LoginTask(LoginController.this, email, password, LoginController.this).execute();
					}
				}
			}
		});

		// Assign button to variable and add onClick event.
		forgotPasswordBtn = (TextView) findViewById(R.id.forgotPasswordBtn);
		forgotPasswordBtn.setTypeface(Fonts.getHelveticaCondensedBold(LoginController.this));
		forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean goodData = true;

				// An empty field gets its own message before the format check. Only a nonempty,
				// valid email reaches the confirmation dialog.
				if (emailET.getText().toString().length() < 1) {
					goodData = false;
					Log.d(TAG, "5");

					Toast.makeText(getApplicationContext(),
							R.string.forgotpasswordneeddata, Toast.LENGTH_SHORT)
							.show();

				} else if (!AndroidUtils.isValidEmail((emailET.getText()
						.toString()))) {
					goodData = false;
					Log.d(TAG, "4");

					Toast.makeText(getApplicationContext(),
							R.string.invalidemail, Toast.LENGTH_SHORT).show();
				}
				if (goodData) {
					forgotPassword();
				}
			}
		});

		// Keeps the focused field visible while the soft keyboard is up.
		final View vwRoot = getWindow().getDecorView().getRootView();
	    vwRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	    	public void onGlobalLayout() {
	    		Rect r = new Rect();
	    		vwRoot.getWindowVisibleDisplayFrame(r);
	    		int screenHeight = vwRoot.getHeight();
	    		int keypadHeight = screenHeight - r.bottom;
	    		// The keyboard counts as shown when the hidden strip below the visible frame
	    		// exceeds 15% of the root height. For example, height 1920 with visible bottom
	    		// 1100 gives 820, which is above 288, so the focused view is asked onto the
	    		// screen.
	    		if (keypadHeight > screenHeight * 0.15) { // keyboard is shown
	    			View vwFocus = getWindow().getCurrentFocus();
	    			Rect rect = new Rect();
	    			rect.set(0, 0, vwFocus.getWidth(), vwFocus.getHeight());
	    			vwFocus.requestRectangleOnScreen(rect);
	    		}
	    	}
	    });
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause called");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The login dialog is left up on success while the next activity starts, and this clears
		// it when the user comes back here.
		if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
			m_dialogProgress.dismiss();
			m_dialogProgress = null;
		}
	}

	public void forgotPassword() {

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.forgotPasswordConfirmationTitle))
				.setMessage(
						getString(R.string.forgotPasswordConfirmationText))
				.setPositiveButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Runs only after the user confirms; cancel just closes the
								// dialog.
								new resetPassword().execute();
							}

						}).setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	@Override
	public void onFetchedSchools(JSONArray schools) {

		Intent intent = new Intent(this, Signup1.class);
		intent.putExtra(SCHOOLS, schools.toString());
		startActivityForResult(intent, 0);
	}
	/**
	 * Called after the locations fetch. By then the singleton holds the results, which are read
	 * here rather than from the status argument.
	 */
	@Override
	public void onGetLocationsService(Integer status){
		LocationsSingleton locationSingleton = LocationsSingleton.get(getApplicationContext());
		ArrayList<JSONObject> locations = locationSingleton.getLocations();
		// An empty result shows a notice, but the collection screen is still started right after,
		// not from the notice's button.
		if(locations.isEmpty()){
			 new AlertDialog.Builder(this)
			   .setTitle(R.string.sorry)
			   .setMessage(R.string.noWobletAtYourLocation)
			   .setCancelable(false)
			   .setPositiveButton(R.string.bummer, new DialogInterface.OnClickListener() {
			      @Override
				public void onClick(DialogInterface dialog, int which) {
			      }
			   })
			   .setIcon(R.drawable.choblet_small_logo)
			   .show();
		}
		Intent intent = new Intent(this, CollectionActivity.class);
		startActivityForResult(intent, 0);
	}
		

	/**
	 * Posts requestID 262 with the username and returns the parsed reply, which is handled on the
	 * UI thread.
	 */
	private class resetPassword extends AsyncTask<String, Integer, JSONObject> {

		private ProgressDialog dialog = new ProgressDialog(LoginController.this);
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected JSONObject doInBackground(String... paramaters) {
			// Rewrites the activity's shared email and responseBody fields, so they hold the
			// values from the last reset attempt.
			email = emailET.getText().toString();
			// Cleared first so that a failure at any step returns null instead of an earlier
			// reply.
			responseBody = null;

			try {
				HttpClient httpclient = services.getNewHttpClient();
				HttpPost httppost = new HttpPost(getResources().getString(
						R.string.url));
				JSONObject body = new JSONObject();
				body.put("requestID", 262);
				body.put("username", email);
				Log.d(TAG, "email is :" + email);
				String params = body.toString();

				Log.d(TAG, params);

				StringEntity se = new StringEntity(params);

				try {
					httppost.setEntity(se);
					// make a request to the server and get response
					HttpResponse response = httpclient.execute(httppost);

					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					String callResponse = services.inputStreamToString(is)
							.toString();

					// On any failure the field stays null, and null is returned.
					responseBody = new JSONObject(callResponse);
					Log.d(TAG, callResponse);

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

		@Override
		protected void onPostExecute(JSONObject response) {
			try {
				// Only status 1 counts as success; a null or unparseable response is caught and
				// shows the failure message.
				status = Integer.parseInt(response.getString("status"));
				// status comes from the reply's "status" string and is also kept in the activity
				// field.
				if (status == 1) {

					Toast.makeText(LoginController.this,
							R.string.resetPasswordConfirmation,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LoginController.this,
							R.string.resetPasswordFailed, Toast.LENGTH_LONG)
							.show();
				}

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(LoginController.this,
						R.string.resetPasswordFailed, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	
	@Override
	public void onLoginResult(int status, int errorID, String errorMessage)
	{
		if (status == 1)
		{
			// Passes the logged-in email to the locations fetch. The progress dialog stays up
			// until onResume.
			new GetLocationsServiceTask(this, this, email, true).execute();
		}
		else
		{
			// On the failure path the dialog must close here, because no new activity starts and
			// so onResume is not called again.
			if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
				m_dialogProgress.dismiss();
				m_dialogProgress = null;
			}
			
			Log.d(TAG, "autoLogin Failed");
			Toast.makeText(LoginController.this, R.string.badLoginData,
					Toast.LENGTH_LONG).show();
		}
	}
}
