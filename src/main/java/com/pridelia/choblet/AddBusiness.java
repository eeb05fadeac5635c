/*
 * Collects a contact's first and last name, business name, phone number and an optional referral,
 * checks that the required fields are filled, and posts them as JSON to a server. Every edit runs
 * updateUI, which shows each field's hint text only while that field is empty. The send button in
 * the custom action bar calls submit. submit either lists the missing fields in an alert or starts
 * AddBusinessTask. The task copies the field values on the UI thread, sends the request in the
 * background, and then uses mStatus to choose between a success dialog and a failure toast.
 */
package com.pridelia.choblet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import org.json.JSONException;
import org.json.JSONObject;

public class AddBusiness extends Activity {
    
	private static final String TAG = "SignUp Activity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the form first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_add_business);
        
        // Each watcher calls updateUI, which refreshes the hints of all five fields, not just the
        // one that was edited.
        setTextWatcher(R.id.businessFirst);
        setTextWatcher(R.id.businessLast);
        setTextWatcher(R.id.businessReferral);
        setTextWatcher(R.id.businessPhone);
        setTextWatcher(R.id.businessName);
        
        // With no action bar, no custom bar and no send button are set up.
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
        	actionBar.setDisplayShowHomeEnabled(false);
        	actionBar.setDisplayShowTitleEnabled(false);
        	actionBar.setDisplayHomeAsUpEnabled(false);
        	actionBar.setHomeButtonEnabled(false);
        	actionBar.setDisplayShowTitleEnabled(false);
        	actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.chobletRed)));
        	
        	// Inflated with no parent; it takes the place of the standard title, which is switched
        	// off above.
        	View vwActionBar = getLayoutInflater().inflate(R.layout.fragment_modal_actionbar, null);
        	actionBar.setCustomView(vwActionBar);
        	actionBar.setDisplayShowCustomEnabled(true);
        	
        	TextView textTitle = (TextView) vwActionBar
        			.findViewById(R.id.textTitle);
				textTitle.setText(getString(R.string.for_businesses));
				textTitle.setTypeface(Fonts.getHelveticaCondensedBold(this));
				textTitle.setTextSize(21f);
				
				if (vwActionBar != null){

					TextView textRightButton = (TextView) vwActionBar
							.findViewById(R.id.textRightButton);
					textRightButton.setText(getString(R.string.add_business_send));
					// The action bar's right button is the only caller of submit shown here.
					textRightButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							submit();
						}
					});
				}

        }
    }

	/**
	 * Only afterTextChanged does any work; the other two callbacks are empty because the interface
	 * requires them.
	 */
	private void setTextWatcher(int editTextId) {
		((EditText)findViewById(editTextId)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s)
			{
				updateUI();
			}
		});
	}

	private void updateUI() {
		updateHintVisibility(R.id.businessFirst,R.id.hintImageFirst,R.id.hintTextFirst);
		updateHintVisibility(R.id.businessLast,R.id.hintImageLast,R.id.hintTextLast);
		updateHintVisibility(R.id.businessName,R.id.hintImageName,R.id.hintTextName);
		updateHintVisibility(R.id.businessReferral,R.id.hintImageReferral,R.id.hintTextReferral);
		updateHintVisibility(R.id.businessPhone,R.id.hintImagePhone,R.id.hintTextPhone);
	}
	
	// Only the hint text is toggled; the hint image is left as it is.
	private void updateHintVisibility(int edit,int hintImage,int hintText) {
		boolean textVisible;
		int visibleValue;
		
		// The hint is shown only while the field is empty. For example, typing "A" makes the
		// length 1 and hides the hint, and deleting it shows the hint again.
		textVisible = ((EditText)findViewById(edit)).getText().toString().length() == 0;
		
		// GONE rather than INVISIBLE, so the hidden hint text also gives up its layout space.
		visibleValue = (textVisible) ? View.VISIBLE : View.GONE;

		findViewById(hintText).setVisibility(visibleValue);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity; every other item goes to the default handling, and
        // its result is returned.
        boolean retValue=false;
    	switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	retValue=true;
	        break;
	        default:
	        	retValue=super.onOptionsItemSelected(item);
    	}
    	return retValue;
    }
    
    private void submit() {

		// Gets one line per empty required field, in the order first name, last name, phone,
		// business name; referral is not checked, so it may be left empty.
		StringBuilder missingFields = new StringBuilder();
		
		checkRequiredField(missingFields,R.id.businessFirst,R.string.firstName);

		
		checkRequiredField(missingFields,R.id.businessLast,R.string.lastName);
		checkRequiredField(missingFields,R.id.businessPhone,R.string.phone_number);
		checkRequiredField(missingFields,R.id.businessName,R.string.business_name);
		
		// Any missing field stops the request. For example, an empty first name and an empty phone
		// give a two-line message and no network call.
		if (missingFields.length() > 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle(R.string.validation_title);
	        
	        alertDialog.setMessage(missingFields.toString());

	        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {                    
                    dialog.dismiss();
	            }
	        });
	                                                
			alertDialog.setIcon(R.drawable.choblet_small_logo);

			// Showing Alert Message
			alertDialog.show();
		} else {
        	// A new task is created on each submit because an AsyncTask instance can be executed
        	// only once.
        	new AddBusinessTask().execute();
		}
	}

	/**
	 * Pressing OK dismisses the dialog and also finishes the activity.
	 */
	private void showSuccessDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    alertDialog.setTitle(R.string.add_your_business);
	        
	        alertDialog.setMessage(R.string.business_info_submitted);

	        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {                    
	            	dialog.dismiss();
	            	finish();
	            }
	        });
	                                                
			alertDialog.setIcon(R.drawable.oval_check);
	
			// Showing Alert Message
			alertDialog.show();
		}

	/**
	 * Uses the raw text length, so a field holding only spaces counts as filled. Each miss adds
	 * the required_field_missing format, filled with the field's label in lower case, plus a
	 * newline.
	 */
	private void checkRequiredField(StringBuilder missingFields, int field,int desc) {
		int len = ((EditText)findViewById(field)).getText().length();
		if (len==0) {
			missingFields.append(String.format(getString(R.string.required_field_missing), getString(desc).toLowerCase()));
			missingFields.append("\n");
		}
	}
	
	/**
	 * onPreExecute runs on the UI thread, doInBackground runs off it, and onPostExecute runs back
	 * on the UI thread with the outcome held in mStatus.
	 */
	private class AddBusinessTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(AddBusiness.this);
		private String mFirst;
		private String mLast;
		private String mPhone;
		private String mBusiness;
		private String mReferral;
		/**
		 * Stays 0 unless a response with a numeric status is parsed; only 1 counts as success.
		 */
		private int mStatus;

		@Override
		protected void onPreExecute() {
			// The values are copied here on the UI thread because doInBackground must not touch
			// views, and later edits then have no effect on a request already sent.
			mFirst=((EditText)findViewById(R.id.businessFirst)).getText().toString();
			mLast=((EditText)findViewById(R.id.businessLast)).getText().toString();
			mBusiness=((EditText)findViewById(R.id.businessName)).getText().toString();
			mPhone=((EditText)findViewById(R.id.businessPhone)).getText().toString();
			mReferral=((EditText)findViewById(R.id.businessReferral)).getText().toString();
            dialog.setMessage(getResources().getString(R.string.pleaseWait));
            dialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
            dialog.show();
		}

        @Override
        protected Void doInBackground(Void... x) {

            // The client comes from the services helper, and the target address comes from the url
            // string resource.
            HttpClient httpclient = services.getNewHttpClient();
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url));
            JSONObject jsonData = new JSONObject();
            try {
                // A JSONException here is only printed; the request is still sent with whatever
                // keys were added before it.
                jsonData.put("requestID", 276);
                jsonData.put("firstName", mFirst);
                jsonData.put("lastName", mLast);
                jsonData.put("businessName", mBusiness);
                jsonData.put("phoneNumber", mPhone);
                jsonData.put("referral", mReferral);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            try {
                String serviceJSON = jsonData.toString();
                Log.d(TAG, serviceJSON);
                // The JSON text becomes the raw POST body; no headers are set in this method.
                StringEntity se = new StringEntity(serviceJSON);
                httppost.setEntity(se);

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                StringBuilder sb = services.inputStreamToString(is);

                String respStr = sb.toString();
                Log.d(TAG, respStr);

                JSONObject jsonResponse;

                // A body that is not JSON, or has a missing or non-numeric status, is only logged
                // and mStatus stays 0.
                try {
                    jsonResponse = new JSONObject(respStr);
                    // The status is read as a string and then parsed, so {"status":1} and
                    // {"status":"1"} both give 1.
                    mStatus = Integer.parseInt(jsonResponse.getString("status"));
                    Log.d(TAG, jsonResponse.toString());
                } catch (Exception e) {
                    Log.d(TAG, "Exception response creation : "+ e);
                    e.printStackTrace();
                    Log.d(TAG, respStr);
                }

            } catch (Exception e) {
                // Any failure while sending or reading lands here and leaves mStatus at 0, so the
                // user sees the failure toast.
                Log.d(TAG, "Exception : "+ e);
                e.printStackTrace();
            }

            return(null);
        }

        @Override
        protected void onPostExecute(Void v) {

            // The isShowing check skips dismissing a dialog that is no longer shown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Any status other than 1, including the 0 left by every failure path, shows the
            // changeFailed toast instead of the success dialog.
            if (mStatus == 1) {
                showSuccessDialog();
            } else {
                Toast.makeText(AddBusiness.this, R.string.changeFailed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
