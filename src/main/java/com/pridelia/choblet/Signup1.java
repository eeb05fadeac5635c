/*
 * First sign-up step. It reads a JSON list of college names from the launching intent. When Next
 * is tapped, it validates names, email and password, then asks the server on a background thread
 * whether the email is already registered. The AsyncTask leaves its answer in the userExists
 * field. onPostExecute then reads that field on the UI thread and either starts Signup2 with the
 * entered values as extras or shows an error toast. The click handler fills the input fields
 * (firstName, emailAddr, pass and so on) before the task runs, and the task and its result handler
 * read them.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pridelia.choblet.util.AndroidUtils;
import com.pridelia.choblet.util.Fonts;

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

public class Signup1 extends Activity{
    private EditText fNameInput;
    private EditText lNameInput;
    private EditText emailInput;
    private EditText passInput;
    private EditText passConfirmInput;
    private Button nextBtn;


    /**
     * Three states: 0 means the email is free, 1 means it is taken, and -1 means the check failed.
     */
    int userExists;
    String firstName, lastName, emailAddr, pass, passConfirm, school;
    /**
     * Reset to true on each click and cleared by any failing check.
     */
    boolean goodData;

    JSONArray schools = new JSONArray();

    Spinner schoolSpinner;
    /**
     * Filled from the SCHOOLS extra; stays null when there are no extras or parsing fails early.
     */
    String[] collegesArray;

    /**
     * These keys name the incoming SCHOOLS extra and the extras passed on to Signup2.
     */
    static final String FNAME = "com.pridelia.choblet.FNAME";
    static final String LNAME = "com.pridelia.choblet.LNAME";
    static final String EMAILADDR = "com.pridelia.choblet.EMAILADDR";
    static final String PASS = "com.pridelia.choblet.PASS";
    static final String SCHOOL = "com.pridelia.choblet.SCHOOL";
    static final String SCHOOLS =  "com.pridelia.choblet.SCHOOLS";

    private static final String TAG = "SignUp1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(Bundle) called");
        setContentView(R.layout.activity_signup1);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.chobletRed)));
        getActionBar().setTitle("");
        // The action bar is styled and then hidden, so none of it shows on this screen.
        getActionBar().hide();

        fNameInput = (EditText)findViewById(R.id.firstName);
        lNameInput = (EditText)findViewById(R.id.lastName);
        emailInput = (EditText)findViewById(R.id.emailSignUp);
        passInput = (EditText)findViewById(R.id.passwordSignUp);
        passConfirmInput = (EditText)findViewById(R.id.passwordConfirmSignUp);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String schoolsJson = extras.getString(SCHOOLS);
            Log.d(TAG, "extra response: " + schools);
            try{
                // A JSON error is printed and ignored; if it occurs inside the loop, collegesArray
                // keeps the entries copied so far.
                JSONArray jsonArray = new JSONArray(schoolsJson);
                collegesArray = new String[jsonArray.length()];
                for (int i=0;i<jsonArray.length();i++){
                    collegesArray[i] = jsonArray.getString(i);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        nextBtn = (Button) findViewById(R.id.nextBtn);
        nextBtn.setTypeface(Fonts.getHelveticaCondensedBold(this));
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goodData = true;
                firstName = fNameInput.getText().toString();
                lastName = lNameInput.getText().toString();
                emailAddr = emailInput.getText().toString();
                // Passwords are trimmed but names and email are not, e.g. "abcd " becomes "abcd"
                // and fails the five-character minimum.
                pass = passInput.getText().toString().trim();
                passConfirm = passConfirmInput.getText().toString().trim();
                // School is always "none" from this screen and is forwarded to Signup2.
                school = "none";

                // The checks are independent ifs, so every failing rule shows its own toast, e.g.
                // a short, mismatched password gives two toasts.
                if (!pass.equals(passConfirm)) {
                    goodData = false;
                    Log.d(TAG, "1");
                    Toast.makeText(getApplicationContext(), R.string.passwordsdontmatch, Toast.LENGTH_SHORT).show();
                }
                if (pass.length() < 5) {
                    goodData = false;
                    Log.d(TAG, "6");
                    Toast.makeText(getApplicationContext(), R.string.passwordatleast, Toast.LENGTH_SHORT).show();
                }
                // Each name must have at least two characters.
                if (firstName.length() < 2 || lastName.length() < 2) {
                    goodData = false;
                    Log.d(TAG, "2");
                    Toast.makeText(getApplicationContext(), R.string.namelength, Toast.LENGTH_SHORT).show();
                }
                if (!AndroidUtils.isValidEmail(emailAddr)) {
                    goodData = false;
                    Log.d(TAG, "4");
                    Toast.makeText(getApplicationContext(), R.string.invalidemail, Toast.LENGTH_SHORT).show();
                }

                // The network check starts only when every rule passed.
                if (goodData) {
                    // Everything valid, lets continue with sign up
                    new checkUniqueEmail().execute();
                }
            }
        });

    }
    /**
     * Email uniqueness check off the UI thread. The result is written to the userExists field, -1
     * when the check failed; the returned JSONArray is always null.
     */
    private class checkUniqueEmail extends AsyncTask<String, Integer, JSONArray> {

        /**
         * Created with the activity as Context when the task object is built, before execute runs.
         */
        private ProgressDialog dialog = new ProgressDialog(Signup1.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(getResources().getString(R.string.pleaseWait));
            this.dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
            this.dialog.show();
        }

        @Override
        protected JSONArray doInBackground(final String... args) {

            // Starts at -1, so any failure before the status is parsed ends in the
            // createUserFailed toast.
            userExists = -1;
            try {
                HttpClient httpclient = services.getNewHttpClient();

                // Sending the email check request to the server
                HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
                HttpResponse response;
                JSONObject body = new JSONObject();
                // The request is a JSON object with a fixed requestID of 245 and the email as
                // username.
                body.put("requestID", 245);
                body.put("username", emailAddr);
                String input = body.toString();
                Log.d(TAG, input);
                StringEntity se = new StringEntity(input);


                try {
                    httppost.setEntity(se);

                    // Making the request
                    response = httpclient.execute(httppost);

                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    String serviceResponse = services.inputStreamToString(is).toString();
                    Log.d(TAG, serviceResponse);

                    // A malformed reply throws JSONException, which the outer catch swallows,
                    // leaving userExists at -1.
                    JSONObject jsonResponse = new JSONObject(serviceResponse);

                    // Status 0 means the email is taken (1) and any other status means it is free
                    // (0); e.g. status 0 leads to the emailExists toast.
                    userExists = jsonResponse.getInt("status") == 0 ? 1 : 0;

                    Log.d(TAG, jsonResponse.toString());
                    // consumeContent releases the response content after it has been read.
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (ClientProtocolException e) {
                    Log.d(TAG, "ClientProtocolException");
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d(TAG, "IOException" + e);
                    e.printStackTrace();
                }
            } catch (Throwable t) {
                // Catches anything not handled inside, including JSON errors, and only logs it.
                Log.i("Animation", "Thread  exception " + t);
            }

            // The result travels through userExists, so the returned value is always null.
            return null;
        }

        // This runs in UI when background thread finishes
        @Override
        protected void onPostExecute(JSONArray schools) {
            /* Dismiss the progress dialog */
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Runs on the UI thread after doInBackground, so userExists holds its final value
            // here.
            if(userExists == 0){
                Intent i = new Intent(Signup1.this, Signup2.class);
                i.putExtra(SCHOOL, school);
                i.putExtra(FNAME, firstName);
                i.putExtra(LNAME, lastName);
                i.putExtra(EMAILADDR, emailAddr);
                i.putExtra(PASS, pass);

                // Signup2 receives the validated values and starts with request code 0.
                startActivityForResult(i, 0);
            }
            else if (userExists == 1) {
                Toast.makeText(getApplicationContext(), R.string.emailExists, Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getApplicationContext(), R.string.createUserFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
