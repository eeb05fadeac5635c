/*
 * Collects the second page of sign-up data (zip code, sex and birthday) and combines it with the
 * name, email, password and school passed in as intent extras. The sign-up button checks every
 * field, and only when all checks pass does it start signUpServiceCall, which posts a registration
 * request off the UI thread and copies the returned account fields into the shared Choblet
 * instance. The background thread and onPostExecute share the status and responseBody fields. If
 * status is 1, a second task, getLocationsServiceCall, fetches nearby locations and geofences and
 * then always opens CollectionActivity.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelia.choblet.location.CurrentLocationManager;
import com.pridelia.choblet.location.GeofenceManager;
import com.pridelia.choblet.util.AndroidUtils;
import com.pridelia.choblet.util.Fonts;
import com.pridelia.choblet.util.GcmDeviceTokenUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BirthdayDatePickerListener so that the BirthdayDatePicker fragment opened from the
 * birthday label reports the chosen date back through onDatePicked.
 */
public class Signup2 extends Activity implements BirthdayDatePickerListener {

    private static final String TAG = "SignUp Activity";
    /**
     * Intent extra keys read in onCreate; the activity that starts this one has to use these same
     * strings, or the matching fields stay null.
     */
    static final String FNAME = "com.pridelia.choblet.FNAME";
    static final String LNAME = "com.pridelia.choblet.LNAME";
    static final String EMAILADDR = "com.pridelia.choblet.EMAILADDR";
    static final String PASS = "com.pridelia.choblet.PASS";
    static final String SCHOOL = "com.pridelia.choblet.SCHOOL";
    private String provider;
    private Button signUp;
    /**
     * Written by signUpServiceCall.doInBackground on a worker thread and read afterwards; status
     * decides in onPostExecute whether the location task runs.
     */
    JSONObject jsonResponse, responseBody;
    int status;
    private EditText zip;
    private RadioGroup radioSexGroup;
    private RadioButton radioSexButton;
    private String firstName, lastName, emailAddr, pass, school;
    private String zipCode, bday, sex;
    Choblet choblet =  Choblet.getInstance();
    TextView textBirthday;

    /**
     * Birthday being edited, with a zero-based month as in Calendar; it seeds the picker and is
     * formatted both for display and for the request.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    static final int DATE_DIALOG_ID = 0;

    /**
     * Set when the picker is opened, not when a date is confirmed, so the year check in the click
     * handler is what rejects an untouched default.
     */
    boolean m_bSelectedBirthday = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup2);

        zip = (EditText)findViewById(R.id.zip);
        radioSexGroup = (RadioGroup)findViewById(R.id.radioSexGroup);
        // Pre-checking one button means the group starts with a selection, so the sign-up handler
        // has a checked button id to look up.
        radioSexGroup.check(R.id.femaleRadio);

        // get the current date
        final Calendar c = Calendar.getInstance();
        // The default year is five years before the current one (Y-5). Since the validation below
        // rejects any year above Y-6, this default can never be submitted as-is.
        mYear = c.get(Calendar.YEAR) - 5;
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        textBirthday = (TextView)findViewById(R.id.textBirthday);
        textBirthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_bSelectedBirthday = true;
                // The picker is seeded with the current fields, so reopening it starts from the
                // last chosen date.
                DialogFragment dateFragment = new BirthdayDatePicker(Signup2.this,mYear,mMonth,mDay);
                dateFragment.show(getFragmentManager(), "datePicker");
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.chobletRed)));
        getActionBar().setTitle("");
        // The bar is styled and then hidden, so none of the styling shows while it stays hidden.
        getActionBar().hide();

        Bundle extras = getIntent().getExtras();
        // Without extras the name, email, password and school fields stay null and are sent that
        // way, unless the email check stops the request first.
        if(extras !=null)
        {
            firstName = extras.getString(FNAME);
            lastName = extras.getString(LNAME);
            emailAddr = extras.getString(EMAILADDR);
            pass = extras.getString(PASS);
            school = extras.getString(SCHOOL);
        }

        signUp = (Button) findViewById(R.id.signupBtn);
        signUp.setTypeface(Fonts.getHelveticaCondensedBold(this));
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every check below runs even after one fails, so several error toasts can appear
                // from one tap, and the request starts only if none cleared goodData.
                boolean goodData = true;
                zipCode = zip.getText().toString();
                // Request format is year-month-day with the month shifted to one-based and no zero
                // padding, e.g. mYear Y, mMonth 0, mDay 7 gives "Y-1-7".
                bday = mYear + "-" + (mMonth+1) + "-" + mDay;
                int selectedId = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = (RadioButton)findViewById(selectedId);
                // The radio button's hint, not its label, carries the code that is validated and
                // sent as "sex".
                sex = (String)radioSexButton.getHint();

                // With current year Y, a picked year of Y-5 or later fails (Y-5 > Y-6), while Y-6
                // or earlier passes.
                if (!m_bSelectedBirthday || (mYear > c.get(Calendar.YEAR)-6)) {
                    goodData = false;
                    Log.d(TAG, "2");
                    Toast.makeText(getApplicationContext(), R.string.selectbirthday, Toast.LENGTH_SHORT).show();
                }

                // Needs exactly five digits: "02139" passes, while "1234" (too short) and "1234a"
                // (non-digit) both fail.
                if (zipCode.length() != 5 || !zipCode.matches("[0-9]+")) {
                    goodData = false;
                    Log.d(TAG, "3");
                    Toast.makeText(getApplicationContext(), R.string.incorrectzip, Toast.LENGTH_SHORT).show();
                }
                if(!AndroidUtils.isValidEmail(emailAddr)){
                    goodData = false;
                    Log.d(TAG, "4");
                    Toast.makeText(getApplicationContext(), R.string.invalidemail, Toast.LENGTH_SHORT).show();
                }
                // The hint must consist only of the digits 1 to 3; any other character, or an
                // empty hint, fails.
                if(!sex.matches("[1-3]+")){
                    Log.d(TAG,"5");
                    goodData = false;
                    Toast.makeText(getApplicationContext(), R.string.invalidsex, Toast.LENGTH_SHORT).show();
                }
                if (goodData)
                {
                    new signUpServiceCall().execute();
                }
            }
        });
        
        // Fills the label with the default date so it shows a value before the picker is ever
        // used.
        updateBirthday();
    }

    /**
     * Listener for the DatePickerDialog built in onCreateDialog; it updates the same fields as
     * onDatePicked.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateBirthday();
                }
            };
            
            /**
             * Display order is month-day-year with a trailing space, e.g. mMonth 0, mDay 7, year Y
             * shows "1-7-Y ".
             */
            private void updateBirthday() {
                textBirthday.setText(
                    new StringBuilder()
                            // Month is 0 based so add 1
                            .append(mMonth + 1).append("-")
                            .append(mDay).append("-")
                            .append(mYear).append(" "));
            }

            @Override
            protected Dialog onCreateDialog(int id) {
                switch (id) {
                    case DATE_DIALOG_ID:
                        return new DatePickerDialog(this,
                                mDateSetListener,
                                mYear, mMonth, mDay);
                }
                return null;
            }

    @Override
    public void onDatePicked(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
        updateBirthday();
    }

    /**
     * Posts the registration request. doInBackground fills the shared status and responseBody
     * fields, and onPostExecute uses status to pick between chaining the location task and showing
     * a failure toast.
     */
    private class signUpServiceCall extends  AsyncTask<String, Integer, JSONObject>{
        /**
         * Created when the task is constructed in the click handler, so it is bound to this
         * activity on the UI thread.
         */
        private ProgressDialog dialog = new ProgressDialog(Signup2.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.pleaseWait));
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... paramaters)
        {

            try
            {
                HttpClient httpclient = services.getNewHttpClient();
                HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
                JSONObject jsonRequest = new JSONObject();
                // Both tasks post to the same R.string.url, so this requestID is what separates
                // the registration call from the later ones.
                jsonRequest.put("requestID", 246);

                jsonRequest.put("email", emailAddr);
                jsonRequest.put("password", pass);
                jsonRequest.put("deviceID", 0);
                jsonRequest.put("firstName", firstName);
                jsonRequest.put("lastName", lastName);
                jsonRequest.put("zip", zipCode);
                jsonRequest.put("birthday", bday);
                jsonRequest.put("sex", sex);
                jsonRequest.put("schoolName", school);

                // Email and password are saved to the shared instance before the request is sent,
                // so they stay set even when registration fails.
                choblet.setEmail(emailAddr);
                choblet.setPassword(pass);

                StringEntity se = new StringEntity(jsonRequest.toString());
                try
                {
                    httppost.setEntity(se);
                    Log.d(TAG,"got here 1");
                    HttpResponse response = httpclient.execute(httppost);
                    Log.d(TAG, "got here 2");
                    HttpEntity entity = response.getEntity();
                    Log.d(TAG,"got here 3");
                    InputStream is = entity.getContent();
                    Log.d(TAG,"got here 4");
                    String json = services.inputStreamToString(is).toString();
                    Log.d(TAG, "response received");
                    // A body that isn't valid JSON is logged and leaves jsonResponse unchanged, so
                    // status stays 0 below on a first attempt.
                    try{
                        jsonResponse = new JSONObject(json);
                    }catch (Exception e) {
                        Log.d(TAG, "Exception response creation : " + e);
                        e.printStackTrace();
                        Log.d(TAG,json);
                    }
                    Log.d(TAG, "status " + (jsonResponse == null ? null : jsonResponse.opt("status")));
                    // Reset before parsing, so a missing or unparsable response is reported to
                    // onPostExecute as a failure.
                    status = 0;
                    if (jsonResponse != null) {
                        // The status arrives as a string and is parsed; a non-numeric value throws
                        // and is caught by the handler below.
                        status = Integer.parseInt(jsonResponse.getString("status"));
                        if (status == 1) {
                            responseBody = jsonResponse.getJSONObject("body");

                            // Each field read with getString throws if the key is missing, which
                            // jumps to the catch below and skips the remaining setters and the
                            // device token update.
                            choblet.setToken(responseBody.getString("UUID"));
                            choblet.setTotalSavings(responseBody.getString("totalSavings"));
                            choblet.setTotalDonations(responseBody.getString("totalDonations"));
                            choblet.setLoginCount(responseBody.getString("loginCount"));
                            choblet.setDefaultTipPercent(responseBody.getString("defaultTipPercent"));
                            choblet.setUserType(responseBody.getString("userType"));
                            choblet.setHasPhoto(responseBody.getString("hasPhoto"));
                            choblet.setZipCode(responseBody.getString("zipCode"));
                            choblet.setSchoolID(responseBody.getString("schoolID"));
                            choblet.setRegionID(responseBody.getString("regionID"));
                            choblet.setCardCode(responseBody.getString("cardCode"));
                            choblet.setFirstName(responseBody.getString("firstName"));
                            choblet.setLastName(responseBody.getString("lastName"));

                            if(entity != null){
                                try {
                                    // Reads off any remaining content so the HTTP connection can
                                    // be released.
                                    entity.consumeContent();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Runs after any non-throwing response, whatever its status, so the device
                    // token is updated on failed sign-ups too.
                    GcmDeviceTokenUtil.Update(Signup2.this);
                }catch(Exception e) {
                    Log.d(TAG, "Exception : " + e);
                    e.printStackTrace();
                }
            }catch(Throwable t) {
                Log.i("Animation", "Thread  exception " + t);
            }
            // Returns the shared field, which is null unless a status-1 response was handled;
            // onPostExecute ignores it and reads status.
            return responseBody;
        }

        @Override
        protected void onPostExecute(final JSONObject response)
        {
            // Skips dialogs and navigation if the activity is already closing.
            if (!isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (status == 1) {
                    new getLocationsServiceCall().execute();
                }
                else
                {
                    Toast.makeText(Signup2.this, R.string.createUserFailed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs after a successful sign-up. It posts the device's last known position to get nearby
     * locations, then requests geofences with the stored token, and finally always opens
     * CollectionActivity.
     */
    private class getLocationsServiceCall extends  AsyncTask<String, Integer, JSONObject>{
        private ProgressDialog dialog = new ProgressDialog(Signup2.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.pleaseWait));
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... paramaters)
        {
            // If the location manager has no fix and returns null, loc.getLatitude throws, the
            // outer catch logs it, and both requests are skipped.
            Location loc = CurrentLocationManager.get(getApplicationContext()).getLastLocation();

            try
            {
                HttpClient httpclient = services.getNewHttpClient();
                HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("requestID", 249);
                jsonRequest.put("username", emailAddr);
                jsonRequest.put("lat", loc.getLatitude());
                jsonRequest.put("lon", loc.getLongitude());
                String tmp = jsonRequest.toString();
                Log.d(TAG,tmp);
                StringEntity se = new StringEntity(tmp);
                try
                {
                    httppost.setEntity(se);
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    String json = services.inputStreamToString(entity.getContent()).toString();
                    // These locals shadow the activity's jsonResponse and status fields, so this
                    // first request does not change the value signUpServiceCall left.
                    JSONObject jsonResponse = new JSONObject(json);
                    int status = Integer.parseInt(jsonResponse.getString("status"));
                    if (status == 1) {
                        JSONArray jsonArray = jsonResponse.getJSONArray("body");
                        ArrayList<JSONObject> listdata = new ArrayList<JSONObject>();
                        if (jsonArray != null) {
                            for (int i=0;i<jsonArray.length();i++){
                                // Each array element is cast to JSONObject; a non-object element
                                // throws a ClassCastException that is caught below, and no
                                // locations are stored.
                                listdata.add((JSONObject)jsonArray.get(i));
                            }
                        }
                        LocationsSingleton locationSingleton = LocationsSingleton.get(getApplicationContext());
                        locationSingleton.setLocations(listdata);
                    }
                    Log.d(TAG, json.toString());
                    // Consuming the first entity frees the connection before the same HttpPost and
                    // client are reused for the geofence request.
                    if(entity != null){
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }catch(Exception e) {
                    Log.d(TAG, "Exception login1: " + e);
                    e.printStackTrace();
                }

                // The geofence request is built whether or not the locations request succeeded,
                // using the token saved during sign-up.
                JSONObject jsonRequest2 = new JSONObject();
                jsonRequest2.put("requestID", 275);
                jsonRequest2.put("token", choblet.getToken());

                StringEntity se1 = new StringEntity(jsonRequest2.toString());

                try
                {
                    // Reuses the same HttpPost and replaces only its body.
                    httppost.setEntity(se1);
                    HttpResponse response1 = httpclient.execute(httppost);
                    HttpEntity entity1 = response1.getEntity();
                    String json1 = services.inputStreamToString(entity1.getContent()).toString();
                    JSONObject jsonResponse2 = new JSONObject(json1);
                    // Outside the earlier block the local status is out of scope, so this assigns
                    // the activity's status field.
                    status = Integer.parseInt(jsonResponse2.getString("status"));
                    if (status == 1) {
                        Log.i(TAG,"Status 1 from api call");
                        JSONArray geofenceArray = jsonResponse2.getJSONArray("body");
                        GeofenceManager.get(getApplicationContext()).setGeofences(geofenceArray);
                    }else {
                        // Any non-1 status clears existing fences, so fences from a previous
                        // session are not kept.
                        GeofenceManager.get(getApplicationContext()).clearFences();
                        Log.e(TAG, "Status nonzero from api call");
                    }
                }catch(Exception e) {
                    // A failed or unparsable geofence call also clears fences, for the same
                    // reason.
                    GeofenceManager.get(getApplicationContext()).clearFences();
                    Log.d(TAG, "Exception login1: " + e);
                    e.printStackTrace();
                }
            }catch(Exception e) {
                Log.d(TAG, "Exception login2: " + e);
                e.printStackTrace();
            }

            // Returns the sign-up responseBody field unchanged; onPostExecute does not use it.
            return responseBody;
        }

        @Override
        protected void onPostExecute(final JSONObject response)
        {
            if (!isFinishing()) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Opens CollectionActivity whatever happened with the location and geofence
                // requests.
                Intent intent = new Intent(Signup2.this, CollectionActivity.class);
                startActivityForResult(intent, 0);
            }
        }
    }
}
