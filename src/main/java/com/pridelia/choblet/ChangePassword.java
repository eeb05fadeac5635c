/*
 * Sets a new password for the signed-in user, reusing ChangeEmail's action bar and sendChange. The
 * Send handler checks that both fields match and that the password has at least five characters
 * before posting. The stored password is replaced only when the server answers with status 1.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Changes the account's password (request 266), with the checks that sign-up makes.
 */
public class ChangePassword extends Activity {

	EditText passwordField, confirmField;
	Choblet choblet = Choblet.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		passwordField = (EditText) findViewById(R.id.newPasswordInput);
		confirmField = (EditText) findViewById(R.id.confirmPasswordInput);

		View vwActionBar = ChangeEmail.setModalActionBar(this, R.string.changePasswordTitle);
		vwActionBar.findViewById(R.id.textRightButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before they are compared, so " abcde" and "abcde " count
				// as a match, and the trimmed value is what is sent and stored.
				final String pass = passwordField.getText().toString().trim();
				if (!pass.equals(confirmField.getText().toString().trim())) {
					Toast.makeText(getApplicationContext(), R.string.passwordsdontmatch, Toast.LENGTH_SHORT).show();
					return;
				}
				// The length check runs after the match check, so a mismatch is reported first.
				// For example, "abcd" in both fields fails here with four characters.
				if (pass.length() < 5) {
					Toast.makeText(getApplicationContext(), R.string.passwordatleast, Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject body = new JSONObject();
				try {
					body.put("requestID", 266);
					body.put("token", choblet.getToken());
					body.put("username", choblet.getEmail());
					body.put("password", pass);
				} catch (Exception e) {
				}
				ChangeEmail.sendChange(ChangePassword.this, body, R.string.changePasswordSuccess, new Runnable() {
					public void run() {
						choblet.setPassword(pass);
					}
				});
			}
		});
	}
}
