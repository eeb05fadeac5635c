/*
 * Launch screen with login, register and guest entry points. On each resume it checks Google Play
 * Services and, after a short delay, tries to sign in on its own: with a stored email and password
 * it runs LoginTask, or else with a stored token it runs AutoLoginTask. A successful login or
 * guest entry chains into GetLocationsServiceTask, whose callback opens CollectionActivity.
 * m_dialogProgress is shown before these tasks start, is dismissed on failure, and after a success
 * is dismissed only on the next onResume.
 */
package com.pridelia.choblet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelia.choblet.service.AutoLoginTask;
import com.pridelia.choblet.service.AutoLoginTaskListener;
import com.pridelia.choblet.service.FetchSchoolsTaskListener;
import com.pridelia.choblet.service.GetLocationsServiceTask;
import com.pridelia.choblet.service.GetLocationsServiceTaskListener;
import com.pridelia.choblet.service.LoginTask;
import com.pridelia.choblet.service.LoginTaskListener;
import com.pridelia.choblet.util.Fonts;

import org.json.JSONArray;

public class StartupMenu extends Activity
        implements FetchSchoolsTaskListener, GetLocationsServiceTaskListener,
                    AutoLoginTaskListener,LoginTaskListener {

    private static final String TAG = "StartupMenu Activity";

    private GoogleCloudMessaging m_gcm;

    Choblet choblet =  Choblet.getInstance();

    /**
     * Kept so that the button handlers can show the same Play Services error dialog later without
     * checking again.
     */
    int m_resultCode_GooglePlay;

    ProgressDialog m_dialogProgress = null;

    Button m_btnLogin,m_btnRegister;

    private double lat;
    private double lon;
    private String provider;

    // Google Play Services error request code
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set in each onResume; when false, every button shows the Play Services error dialog instead
     * of navigating.
     */
    boolean m_bGotPlayServices = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, so the fullscreen setup
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_startup_menu);

        m_btnLogin = (Button)findViewById(R.id.btnLogin);
        m_btnLogin.setTypeface(Fonts.getHelveticaCondensedBold(this));

        m_btnRegister = (Button)findViewById(R.id.btnRegister);
        m_btnRegister.setTypeface(Fonts.getHelveticaCondensedBold(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The success paths leave the progress dialog up while moving on to CollectionActivity, so
        // it is cleared here when this screen resumes.
        if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
            m_dialogProgress.dismiss();
            m_dialogProgress = null;
        }

        if (checkPlayServices()) {
            m_bGotPlayServices = true;
            Handler handler = new Handler();
            // Runs on the main thread 100 ms after onResume, and repeats on every resume.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // check if autologin
                    String email = choblet.getEmail();
                    String password = choblet.getPassword();
                    String token = choblet.getToken();
                    // An email and password both present take precedence over a stored token.
                    if (email != null && !email.isEmpty() && password != null && !password.isEmpty()) {
                        // we have an account and password, auto login
                        // just go to service for the user login version

                        showProgressDialog();

                        new LoginTask(StartupMenu.this, email, password, StartupMenu.this).execute();

                    } else {
                        // A token that is empty or equal to "0" counts as missing, and the screen
                        // then just waits for a button press.
                        if (!token.isEmpty() && !token.equals("0")) {
                            // we have a token, use it and the model to login
                            Log.d(TAG, "we got data, lets try to autologin with token");
                            choblet.setToken(token);

                            showProgressDialog();

                            new AutoLoginTask(StartupMenu.this, StartupMenu.this, token).execute();

                        }
                    }
                }
            },100);
        } else {
            m_bGotPlayServices = false;
        }
    }

    /**
     * Replaces m_dialogProgress with a new non-cancelable dialog, which only the failure callbacks
     * or onResume dismiss.
     */
    private void showProgressDialog() {
        m_dialogProgress = new ProgressDialog(this);
        m_dialogProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinning_wheel));
        m_dialogProgress.setMessage(getResources().getString(R.string.pleaseWait));
        m_dialogProgress.setCancelable(false);
        m_dialogProgress.show();
    }

        /**
         * Check the device to make sure it has the Google Play Services APK. If
         * it doesn't, display a dialog that allows users to download the APK from
         * the Google Play Store or enable it in the device's system settings.
         */
        private boolean checkPlayServices() {
            boolean bSuccess = true;
            // When the check_play_services resource is false, the check is skipped and the method
            // returns true.
            if (getResources().getBoolean(R.bool.check_play_services)) {
                m_resultCode_GooglePlay =
                        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (m_resultCode_GooglePlay != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(m_resultCode_GooglePlay)) {
                        GooglePlayServicesUtil.getErrorDialog(m_resultCode_GooglePlay, this,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    } else {
                        Log.i(TAG, "This device is not supported.");
                    }
                    // Returns false even when a recoverable-error dialog was shown; the next
                    // onResume checks again.
                    bSuccess =  false;
                }
            }
            return bSuccess;
        }

    public void pressedRegister(View view) {
        if (!m_bGotPlayServices) {
            GooglePlayServicesUtil.getErrorDialog(m_resultCode_GooglePlay, this,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        else {
            // Unlike onFetchedSchools, this starts Signup1 without a schools extra.
            Intent intent = new Intent(this, Signup1.class);
            startActivityForResult(intent, 0);
        }
    }

    public void pressedLogin(View view) {
        if (!m_bGotPlayServices) {
            GooglePlayServicesUtil.getErrorDialog(m_resultCode_GooglePlay, this,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        else {
            Intent intent = new Intent(this, LoginController.class);
            startActivityForResult(intent, 0);
        }
    }

    public void pressedGuest(View view) {
        if (!m_bGotPlayServices) {
            GooglePlayServicesUtil.getErrorDialog(m_resultCode_GooglePlay, this,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        else {
            // guest, go straight to the home activity
            showProgressDialog();

            // Guest mode clears the stored email, so the location request is sent with an empty
            // username.
            choblet.setEmail("");
            new GetLocationsServiceTask(this,this,choblet.getEmail(),true).execute();
        }
    }

    @Override
    public void onFetchedSchools(JSONArray schools) {
        Intent intent = new Intent(this, Signup1.class);
        // The schools array is passed as its JSON string under Signup1.SCHOOLS.
        intent.putExtra(Signup1.SCHOOLS, schools.toString());
        startActivityForResult(intent, 0);
    }

    @Override
    public void onLoginResult(int status, int errorID, String errorMessage) {
        // Status 1 means the email and password login succeeded, so the same location fetch as the
        // token path follows.
        if (status == 1) {

            new GetLocationsServiceTask(this,this,choblet.getEmail(),true).execute();
        }
        else {
            if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
                m_dialogProgress.dismiss();
                m_dialogProgress = null;
            }
            Log.d(TAG, "autoLogin Failed");
            Toast.makeText(this, R.string.autologinFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAutoLoginResult(int responseID, int status, int errorID, String errorMessage) {
        // Token login success chains into the same location fetch; failure dismisses the dialog
        // and shows the same toast as a password failure.
        if (status == 1) {
            Log.d(TAG, "autoLogin worked");

            new GetLocationsServiceTask(this,this,choblet.getEmail(),true).execute();
        }
        else {
            if (m_dialogProgress != null && m_dialogProgress.isShowing()) {
                m_dialogProgress.dismiss();
                m_dialogProgress = null;
            }

            Log.d(TAG, "autoLogin Failed");
            Toast.makeText(this, R.string.autologinFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGetLocationsService(Integer status) {
        // Ignores status and always opens CollectionActivity; the progress dialog is left up until
        // onResume clears it.
        Intent intent = new Intent(this, CollectionActivity.class);
        startActivityForResult(intent, 0);
    }
}
