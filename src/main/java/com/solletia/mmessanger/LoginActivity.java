/*
 * Runs the sign-in screen. On creation it compares the credentials saved in shared preferences
 * with the userNameA and passwordA values from the last attempt. Depending on the result, it
 * connects at once, opens offline mode, or waits for the form. A sign-in starts UserLoginTask,
 * which registers this activity with MainActivity as the TCP callback and waits until
 * loggedInSuccessfully or loginFailed clears the volatile isWaitingForServer flag. onPostExecute
 * then either closes the screen or turns errorCode into a field error, a dialog, or a move to the
 * verification or reset screens. Those screens get the flowId and contactMethods that local
 * broadcasts delivered while the activity was between onStart and onStop.
 */
package com.solletia.mmessanger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.model.ContactMethod;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;

/**
 * Receives the server's session and login outcomes through the TCP connection manager callback.
 * These callbacks may run off the UI thread, so the ones that touch views go through
 * runOnUiThread.
 */
public class LoginActivity extends AppCompatActivity implements TCPConnectionManager.TCPConnectionManagerCallback {

    private static final String TAG = "LoginActivity";

    /**
     * Identifier of the server-side verification or reset flow. It is set by the FLOW_ID or
     * PASSWORD_RESET_REQUIRED broadcast and passed on to the next screen, and it stays empty until
     * one of those broadcasts arrives.
     */
    private String flowId = "";
    /**
     * Verification destinations from the FLOW_ID broadcast. In onPostExecute, one entry leads to
     * the code-sent dialog and more than one leads to the device selection dialog.
     */
    private ArrayList<ContactMethod> contactMethods = new ArrayList<>();

    /**
     * Runs one login attempt. doInBackground starts the connection on a separate thread and blocks
     * the task thread until a callback ends the wait. onPostExecute then acts on the outcome on
     * the UI thread.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Both shared fields are reset before the connection starts, so the outcome comes from
            // this attempt's callback and not from an earlier one; -1 means no error has been
            // reported.
            isWaitingForServer = true;
            errorCode = -1;

            // The connection work runs on its own thread so the task thread stays free to poll the
            // flag below.
            new Thread() {
                @Override
                public void run() {

                    try {

                        Log.i(TAG, "Running user login task");

                        // Outside demo mode, three steps happen in order: the service is started
                        // if needed, this activity is registered as the callback, and only then is
                        // the connection opened, so outcome callbacks reach loggedInSuccessfully
                        // or loginFailed. If MainActivity has no instance, nothing is started.
                        if (!SettingsFragment.demoMode) {

                            if (MainActivity.getInstance() != null) {

                                Log.i(TAG, "LoginActivity :: about to try and login");


                                MainActivity.getInstance().startServiceIfNotRunning();
                                MainActivity.getInstance().setCallBack(callbackRegister);
                                MainActivity.getInstance().connectToServer();


                            }

                        } else {

                            // Demo mode contacts no server and tells MainActivity directly that
                            // the user is logged in.
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().loggedIn();
                            }

                        }


                    } catch (Exception e) {
                        // Any exception while starting the connection is reported through
                        // loginFailed with code 0. That ends the wait below and shows the
                        // unknown-error message.
                        Log.e(TAG, e.getMessage()+" catch in login . setting login to failed with unknown error. " );
                        loginFailed(0);
                    }

                }
            }.start();

            try {

                // wait until the server callback ends the login attempt
                while (isWaitingForServer) {

                    // Polls every half second. Because the flag is volatile, a write from the
                    // callback thread is seen here on the next check.
                    Thread.sleep(500);

                    // Demo mode waits four more seconds and reports success without reading
                    // errorCode.
                    if (SettingsFragment.demoMode) {
                        Thread.sleep(4000);
                        isWaitingForServer = false;
                        return true;
                    }
                }

            } catch (InterruptedException e) {
                // An interrupted wait counts as failure. errorCode keeps its value, so if it is
                // still -1 no switch case matches, but the logged-out state and the service
                // shutdown still apply.
                Log.e(TAG, "catch in login 456");
                return false;
            }


            // Any code set through loginFailed means failure. For example, loginFailed(2) leads
            // onPostExecute to mark the password field as incorrect.
            if (errorCode != -1) {

                return false;

            }


            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference lets attemptLogin start a new attempt, because attemptLogin
            // returns early while it is non-null.
            mAuthTask = null;
            showProgress(false);

            if (success) {

                if (MainActivity.getInstance() != null) {
                    // Clears the manual-connection flag that the sign-in button set before this
                    // attempt.
                    MainActivity.getInstance().setManualConnection(false);
                }

                finish();

            } else {
                // 12: two factor verification required, 25: password reset required
                if (errorCode != 12 && errorCode != 25){

                    //set to logged out (which will in turn take to login screen)
                    ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_OUT);

                    Log.i(TAG, "Error in log in.  Clearing username and password.");
                    // Temporary tables are cleared for every failure except codes 12 and 25, whose
                    // flows continue in the verification or reset screens opened below.
                    DbUtil.getDbUtil().clearTempTables();


                }
                // Maps the server's error code to feedback. Codes not listed here, including -1
                // after an interrupted wait, only bring the form back.
                switch (errorCode) {

                    case 25:

                        Log.d(TAG, "password reset required");
                        // The dialog's OK button opens ResetPasswordActivity with the flowId from
                        // the PASSWORD_RESET_REQUIRED broadcast.
                        showPasswordResetDialog();

                        break;

                    case 12:

                        Log.d(TAG, "verification required, contact methods size is " + contactMethods.size());

                        // With exactly one contact method, the dialog names it and leads straight
                        // to code entry. With several, the user picks one on the device selection
                        // screen.
                        if (contactMethods.size() == 1){

                            showCodeSentDialog(contactMethods.get(0).getName());

                        }
                        else if (contactMethods.size() > 1){

                            showSelectDeviceDialog();

                        }
                        else
                        {
                            Log.d(TAG, "this shouldn't happen");
                        }

                        break;

                    case 1:
                        // Codes 1 to 4 put an error on a form field and focus it, so the user can
                        // correct it without a dialog.
                        mUserNameView.setError(getString(R.string.error_invalid_device));
                        mUserNameView.requestFocus();
                        break;

                    case 2:
                        mPasswordView.setError(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                        break;

                    case 3:
                        mUserNameView.setError(getString(R.string.error_incorrect_user_name));
                        mUserNameView.requestFocus();
                        break;

                    case 4:
                        mUserNameView.setError(getString(R.string.error_invalid_license));
                        mUserNameView.requestFocus();
                        break;

                    case 24:
                        // Codes 24, 7 and 15 show a non-cancellable dialog whose OK button only
                        // closes it.
                        showNoDevicesMessage();
                        break;

                    case 7:
                        showLockedMessage();
                        break;

                    case 15:
                        showTooManyAttemptsMessage();
                        break;

                    case 0:
                        // Code 0 is also what the background thread reports when starting the
                        // connection throws.
                        mUserNameView.setError(getString(R.string.error_unknown));
                        mUserNameView.requestFocus();
                        break;

                } // end of switch


                if (ServiceSMAP.getService() != null && errorCode != 12 && errorCode != 25) {
                    // The service is shut down after any failure except codes 12 and 25, whose
                    // follow-up screens were opened by the switch above.
                    ServiceSMAP.getService().shutDown(true);
                }

            }


        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute, so the form becomes usable again and a new
            // attempt can start.
            mAuthTask = null;
            showProgress(false);
        }

    } // end of UserLoginTask


    /**
     * Written by the callback thread and read by the waiting task thread, which is why it is
     * volatile. It is true from the start of an attempt until an outcome arrives.
     */
    private volatile boolean isWaitingForServer;
    /**
     * -1 while no error has been reported; otherwise it holds the code passed to loginFailed.
     */
    private volatile int errorCode;
    // UI references.
    private EditText mUserNameView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private ProgressBar bar;
    /**
     * Non-null while an attempt runs, and also serves as the guard against starting a second one.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Same object as this. It is passed to MainActivity.setCallBack from inside the anonymous
     * Thread, where this would refer to the thread.
     */
    private LoginActivity callbackRegister;
    /**
     * The most recently created instance, returned by getLoginActivity. Every onCreate overwrites
     * it.
     */
    private static LoginActivity loginActivity;

    public LoginActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        if (AppContext.SECURE_FLAG_ENABLED) {
            // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (MainActivity.getInstance() == null) {
            // Every connection step here goes through MainActivity's instance, so when it is
            // missing the app is restarted.
            AppContext.getInstance().restartApp();
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

            // On normal or smaller screens, portrait is requested before the layout is set. The
            // sensor-portrait request after setContentView then applies on every screen size and
            // replaces it.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <=
                    Configuration.SCREENLAYOUT_SIZE_NORMAL) {

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }

        }
        setContentView(R.layout.activity_login);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Settings are loaded before the code below reads demoMode and the saved credentials.
        SettingsFragment.loadSettings();

        // Set before any login can start, because the task's thread passes callbackRegister to
        // MainActivity.
        callbackRegister = this;
        loginActivity = this;

        // Set up the login form.
        mUserNameView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done or enter on the password field calls attemptLogin directly, without the
                // config, network and server-address steps the sign-in button performs.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = findViewById(R.id.login_status_message);

        View mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(v -> {

            // Records the credential-sending two-factor state on every press, even when the checks
            // below stop the attempt.
            DbUtil.getDbUtil().setConfigForTwoFactorAuthentication("login_sendCredentials");

            if (SettingsFragment.demoMode) {
                attemptLogin();

            } else {
                // Outside demo mode, a login needs a network plus a stored server address and
                // port. If either preference is an empty string, a toast reports that the settings
                // are empty instead.
                if (ServiceSMAP.isNetworkAvailable()) {

                    // this is where we try and login to the server

                    //first check if we have the settings required for a server:ip
                    SharedPreferences sharedPref = AppContext.getInstance().getAppTypeSharedPreferences();
                    String serverIp = sharedPref.getString("serverIp", "");
                    String serverPort = sharedPref.getString("serverPort", "");
                    if (!serverIp.isEmpty() && !serverPort.isEmpty()) {
                        Log.d(TAG, "We have port and ip " + serverIp + " " + serverPort);

                        if (MainActivity.getInstance() != null) {
                            // Marks this connection as started by the user; onPostExecute clears
                            // the mark on success.
                            MainActivity.getInstance().setManualConnection(true);
                        }
                        // we should have everything we need to attempt to login to the server


                        DbUtil.getDbUtil().setConfig("userNameA", mUserNameView.getText().toString());
                        // The entered credentials and the time are stored before attemptLogin
                        // runs. attemptLogin stores the credentials again only if its validation
                        // passes.
                        DbUtil.getDbUtil().setConfig("passwordA", mPasswordView.getText().toString());
                        DbUtil.getDbUtil().setConfig("lastLogIn", System.currentTimeMillis());

                        attemptLogin();

                    } else {

                        final Toast toast = Toast.makeText(getApplicationContext(), getResources().getText(R.string.setting_are_empty), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();

                    }

                } else {

                    Toast.makeText(AppContext.getAppContext(), getResources().getText(R.string.no_internet), Toast.LENGTH_LONG).show();

                }
            }


        });

        final TextView forgotPassword = findViewById(R.id.forgot_password);
        // The link replaces this screen with user name entry. It may be hidden at first;
        // enableForgottenPassword shows it.
        forgotPassword.setOnClickListener(text -> forgottenPasswordClicked());

        SharedPreferences sharedPreferences = AppContext.getInstance().getAppTypeSharedPreferences();

        // The preference credentials are compared with userNameA and passwordA, the values from
        // the last attempt, to choose between connecting, going offline, or waiting for the form.
        String settingsUserName = sharedPreferences.getString("userName", "");
        String settingsPassword = sharedPreferences.getString("password", "");

        String loggedInUserName = DbUtil.getDbUtil().getStringConfig("userNameA");
        String loggedInPassword = DbUtil.getDbUtil().getStringConfig("passwordA");

        ImageView imageView = findViewById(R.id.customer_logo);

        String imageName = DbUtil.getDbUtil().getStringConfig("customerLogo");

        // A logo name from config is resolved to a drawable by name. A null or empty name clears
        // the image.
        if (imageName != null && !imageName.equals("")) {
            imageView.setImageDrawable(Util.getDrawableByName(this, imageName));
        } else {
            imageView.setImageDrawable(null);
        }

        /*
                If the user name and password
                have been entered in the settings then show message
         */
        if (!settingsUserName.isEmpty() && !settingsPassword.isEmpty()) {

            // Both preference credentials are set, so this branch connects or goes offline without
            // waiting for the form.
            Log.i(TAG, "not checking 24 as userName and password are filled in the settings");

            if (loggedInUserName.isEmpty() && loggedInPassword.isEmpty()) {
                Log.d(TAG, "AAA they are empty but why");
            }

            // The user name is compared ignoring case and the password exactly. For example, "Bob"
            // against stored "bob" with the same password keeps the data, while any password
            // difference clears the temporary tables.
            if (!settingsUserName.equalsIgnoreCase(loggedInUserName) || !settingsPassword.equals(loggedInPassword)) {

                Log.i(TAG, "userName and password are filled in the settings BUT not the same as logged in user.  Clearing data");

                DbUtil.getDbUtil().clearTempTables();

            }


            Toast.makeText(getApplicationContext(), R.string.userNamePasswordSaved, Toast.LENGTH_LONG).show();


            // With no stored userNameA, the preference credentials are copied in and a connection
            // starts at once. Otherwise, a localID of -1 also forces a connection, and any other
            // value opens offline mode.
            if (DbUtil.getDbUtil().getStringConfig("userNameA").isEmpty()) {

                Log.d(TAG, "AAA they are empty but why - Filling them in");


                DbUtil.getDbUtil().setConfig("userNameA", settingsUserName);
                DbUtil.getDbUtil().setConfig("passwordA", settingsPassword);

                MainActivity.getInstance().connectToServer();


            } else {

                //don't load offline screen if the ID is -1
                if(DbUtil.getDbUtil().getIntConfig("localID") == -1){
                    MainActivity.getInstance().connectToServer();
                } else {
                    MainActivity.getInstance().loadOfflineMode();
                }

            }


        } else {
            /*
                The user name and password are empty in the settings but the userNameA and passwordA
                are filled.  This means we are in offline mode so set offline mode.  Or we quit before logging in,
                in which case nothing much will happen.
             */

            String userNameA = DbUtil.getDbUtil().getStringConfig("userNameA") ;
            String passwordA = DbUtil.getDbUtil().getStringConfig("passwordA") ;

            // Preferences are empty but a stored pair exists, so offline mode opens. Both values
            // must be non-empty; a stored name with an empty password only logs.
            if(!userNameA.isEmpty() && !passwordA.isEmpty() ){
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().loadOfflineMode();
                }
            } else {
                Log.i(TAG,"password or user name are empty! ");
            }

        }

        showTandC();

        // The progress bar is handed to MainActivity.updateClicked.
        bar = findViewById(R.id.progressBar);
    }

    private void forgottenPasswordClicked(){

        startActivity(new Intent(this, EnterUsernameActivity.class));

        // Finishing removes the login screen, so going back from the next screen does not return
        // here.
        finish();

    }

    private static void saveTermsAndConditions(SharedPreferences sharedPreferences, DialogInterface dialog, int which) {

        SharedPreferences.Editor editor;

        editor = sharedPreferences.edit();

        editor.putBoolean("termsAndConditions", true);
        editor.commit();

    }

    private Thread sendVersionRequestThread;

    private void sendVersionRequest() {

        // A new thread is started on every resume. The VERSION_REQUEST_RESPONSE broadcast it leads
        // to is handled by the receiver registered in onStart, which reveals the
        // forgotten-password link.
        sendVersionRequestThread = new Thread(() -> AppContext.getInstance().sendVersionRequest());

        sendVersionRequestThread.start();

    }

    public static LoginActivity getLoginActivity() {
        return loginActivity;
    }

    @Override
    protected void onResume() {


        super.onResume();

        Log.d(TAG, "onResume");

        sendVersionRequest();

        SharedPreferences sharedPreferences = AppContext.getInstance().getAppTypeSharedPreferences();

        String settingsUserName = sharedPreferences.getString("userName", "");
        String settingsPassword = sharedPreferences.getString("password", "");

        // Both preference values must be non-empty to refill the form. This runs on every resume,
        // for example after returning from SettingsActivity.
        if (!settingsUserName.isEmpty() && !settingsPassword.isEmpty()) {
            mUserNameView.setText(settingsUserName);
            mPasswordView.setText(settingsPassword);

        }


    }

    public void enableForgottenPassword(){

        Log.d(TAG, "enableForgottenPassword");
        final TextView forgotPassword = findViewById(R.id.forgot_password);
        // Called from the receiver once the version response arrives. Until then, the link keeps
        // whatever visibility the layout gives it.
        forgotPassword.setVisibility(View.VISIBLE);

    }

    /**
     * Registered only between onStart and onStop, so broadcasts sent while the activity is stopped
     * are not seen. It must receive the flow details before UserLoginTask's onPostExecute reads
     * flowId and contactMethods.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "received broadcast");

            if (intent.getAction() != null && intent.getAction().equals("com.solletia.FLOW_ID")) {
                String extractedFlowId = intent.getStringExtra("flowId");
                Log.d(TAG, "extracted flow id " + extractedFlowId);

                Bundle bundle = intent.getExtras();
                // The whole list is replaced with the broadcast's contents, not merged with
                // earlier ones.
                contactMethods = bundle.getParcelableArrayList("contactMethods");
                Log.d(TAG, "contact methods contains: " + contactMethods.toString());

                flowId = extractedFlowId;

            } else if (intent.getAction() != null && intent.getAction().equals("com.solletia.PASSWORD_RESET_REQUIRED")) {
                String extractedFlowId = intent.getStringExtra("flowId");
                Log.d(TAG, "extracted flow id " + extractedFlowId);

                // The reset flow brings only a flowId. It sets the expired-password two-factor
                // state and leaves contactMethods unchanged.
                flowId = extractedFlowId;
                DbUtil.getDbUtil().setConfig("TwoFactorState", "login_expiredPassword");

            }else if (intent.getAction() != null && intent.getAction().equals("com.solletia.VERSION_REQUEST_RESPONSE")) {

                Log.d(TAG, "version request received.");
                enableForgottenPassword();

            }


        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solletia.FLOW_ID");
        intentFilter.addAction("com.solletia.VERSION_REQUEST_RESPONSE");
        intentFilter.addAction("com.solletia.PASSWORD_RESET_REQUIRED");
        // Local broadcasts stay inside this app; onStop unregisters the same receiver.
        LocalBroadcastManager.getInstance(LoginActivity.this).registerReceiver(broadcastReceiver, intentFilter);

        // On API 23 and later, a background check asks at most three times across launches to
        // exempt the app from battery optimization. The count is kept in the database config
        // because the activity can be created many times.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            //use a count of how many times have asked user to ignore battery optimizations
            //activity can load multiple times as can restart etc
            //currently asking max of 3 times

            if(DbUtil.getDbUtil().getIntConfig("numberOfRequestsForBattery")< 3) {

                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... aVoid) {

                        // An app already exempt is not asked again, and the count is not
                        // increased.
                        if (isIgnoringBatteryOptimization()) {
                            Log.i(TAG, "We are ignoring battery optimizations");
                            return true;
                        } else {

                            //use a count of how many times have asked user to ignore battery optimizations
                            //activity can load multiple times as can restart etc
                            int numberOfRequestsForBatteryIgnore = DbUtil.getDbUtil().getIntConfig("numberOfRequestsForBattery");

                            if (numberOfRequestsForBatteryIgnore < 0) {
                                // A negative stored count is treated as 0. For example, stored
                                // counts 0, 1 and 2 each lead to an alert and are raised to 1, 2
                                // and 3, and at 3 the check above stops asking.
                                numberOfRequestsForBatteryIgnore = 0;
                            }

                            // The count is increased before the alert is shown, so a dismissed
                            // alert still counts as one request.
                            DbUtil.getDbUtil().setConfig("numberOfRequestsForBattery", numberOfRequestsForBatteryIgnore + 1);

                            Log.i(TAG, "We are not ignoring battery optimizations - about to show alert");

                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean isIgnoring) {

                        // Runs on the UI thread, so the dialog can be shown directly.
                        if (!isIgnoring) {

                            showAlertForOptimizations(R.string.optimizationsAlertTitle, R.string.optimizationsAlertMessage);

                        }

                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {

            Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsActivityIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem miS = menu.findItem(R.id.action_settings);
        // The update item inflated from the menu resource is removed, and settings is always shown
        // as an action.
        menu.removeItem(R.id.action_update);

        miS.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            // Back moves the whole task to the background and returns true, so this activity is
            // not finished by the back key.
            this.moveTaskToBack(true);
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        Log.i(TAG, "LoginActivity :: attemptLogin");

        // Ignored while an attempt is in progress.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String userName = mUserNameView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // In demo mode the form must match fixed demo credentials. The empty-field checks run
        // afterwards and overwrite focusView, so an empty user name always wins the focus. For
        // example, an empty name plus a wrong password marks both fields and focuses the name.
        if (SettingsFragment.demoMode) {

            if (!userName.equals("androiduser")) {
                mUserNameView.setError(getString(R.string.error_incorrect_user_name));
                focusView = mUserNameView;
                cancel = true;
            } else if (!password.equals("underwoodstreet")) {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                focusView = mPasswordView;
                cancel = true;
            }

        }

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a user name was entered.
        if (TextUtils.isEmpty(userName)) {
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;

        }

        if (cancel) {
            // There was an error;
            // don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            //
            // Show a progress spinner,
            // and kick off a background task to
            // perform the user login attempt.
            //

            MainActivity.isTryingToConnect = true;

            Log.i(TAG, "LoginActivity - - - ");
            // Sets the login state to NOT_CONNECTED for the attempt. The credentials saved as
            // userNameA and passwordA are what onCreate later compares with preferences.
            ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);

            DbUtil.getDbUtil().setConfig("userNameA", userName);
            DbUtil.getDbUtil().setConfig("passwordA", password);

            // This initial status text is replaced by gotSessionCreated or serverBusy as the
            // server responds.
            mLoginStatusMessageView.setText(R.string.creating_secure_session);
            mAuthTask = new UserLoginTask();
            // Uses the thread pool rather than the default serial executor, because this task
            // blocks for the whole attempt.
            mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

            showProgress(true);
        }
    }

    private void showPasswordResetDialog() {

        String message = getString(R.string.password_reset_needed);

        // Non-cancellable with only OK, so the dialog can end only by opening the reset screen.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.confirm))
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> showPasswordResetScreen())
                .create().show();

    }

    private void showPasswordResetScreen() {

        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // Without a prior PASSWORD_RESET_REQUIRED broadcast, flowId is still empty here.
        intent.putExtra("flowId", flowId);
        startActivity(intent);

        finish();

    }

    public void showSelectDeviceDialog() {

        // The dialog's only exit leads to selectDeviceOnClick.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.confirm))
                .setMessage(getString(R.string.select_two_factor))
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> selectDeviceOnClick())
                .create().show();

    }

    public void showCodeSentDialog(String selectedContactMethodName) {

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.confirm))
                .setMessage(String.format(getString(R.string.verification_code_sent), selectedContactMethodName))
                .setPositiveButton(getString(R.string.OK), (dialog, which) -> openCodeVerificationScreen())
                .create().show();

    }

    private void selectDeviceOnClick() {

        DbUtil.getDbUtil().setConfig("TwoFactorState","login_selectDevice");

        Intent intent = new Intent(getApplicationContext(), VerificationDevicesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("flowId", flowId);
        Bundle bundle = new Bundle();
        // The full contact list travels in a bundle, so the next screen can offer every
        // destination.
        bundle.putParcelableArrayList("contactMethods", contactMethods);
        intent.putExtras(bundle);

        startActivity(intent);
        finish();

    }

    /**
     * Only reached from the dialog shown when exactly one contact method exists, so the first
     * element is the only one.
     */
    private void openCodeVerificationScreen() {

        DbUtil.getDbUtil().setConfig("TwoFactorState","login_enterVerification");

        Intent intent = new Intent(getApplicationContext(), VerificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contactMethodName", contactMethods.get(0).getName());
        intent.putExtra("contactMethodId", contactMethods.get(0).getId());
        intent.putExtra("flowId", flowId);
        startActivity(intent);
        finish();

    }

    public void showLockedMessage() {

        // Code 7 uses a dedicated title; codes 15 and 24 use the generic confirm title.
        showErrorMessage(R.string.account_locked, R.string.account_has_been_locked);

    }

    public void showTooManyAttemptsMessage() {

        showErrorMessage(R.string.confirm, R.string.account_suspended);

    }

    public void showNoDevicesMessage() {

        showErrorMessage(R.string.confirm, R.string.no_devices);

    }

    public void showErrorMessage(int titleMessageId, int alertMessageId){

        // A null listener means OK only closes the dialog.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(titleMessageId))
                .setMessage(getString(alertMessageId))
                .setPositiveButton(getString(R.string.OK), null)
                .create().show();

    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {

        // The keyboard is hidden only when the progress view is shown, not when the form comes
        // back.
        if (show) hideKeyboard();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before fading so the fade can be seen. The end listener
            // then sets the faded-out view to GONE; for example, show=true fades the status in and
            // leaves the form GONE.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without animation, the visibility switch happens at once.
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /*
        Use the InputMethodManager to hide the keyboard.
     */
    private void hideKeyboard() {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is hidden when no view has focus, because the window token comes from the
        // focused view.
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    @Override
    public void gotSessionCreated() {
        // Called on the connection thread, so the text change is posted to the UI thread.
        runOnUiThread(() -> mLoginStatusMessageView.setText(R.string.login_progress_signing_in));
    }

    @Override
    public void loggedInSuccessfully() {
        // Ends the wait with errorCode still -1, which doInBackground treats as success.
        isWaitingForServer = false;
    }

    @Override
    public void loginFailed(int error) {

        // errorCode is written before the flag is cleared. With both fields volatile, the waiting
        // thread sees the code as soon as it leaves the loop.
        errorCode = error;
        isWaitingForServer = false;

    }

    @Override
    public void serverBusy() {

        Log.i(TAG, "serverBusy");
        // Only updates the status text; the wait in UserLoginTask goes on.
        runOnUiThread(() -> mLoginStatusMessageView.setText(R.string.server_busy));

    }

    public void updateClicked(MenuItem item) {
        Log.d(TAG, "update clicked");
        if (MainActivity.getInstance() != null) {
            // Passes the progress bar found at the end of onCreate.
            MainActivity.getInstance().updateClicked(bar);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean isIgnoringBatteryOptimization() {

        // Below API 23 this returns true, since battery optimization exemptions do not exist
        // there.
        boolean isIgnoringBatteryOptimizations = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());


        }

        return isIgnoringBatteryOptimizations;

    }


    @TargetApi(Build.VERSION_CODES.M)
    private void showAlertForOptimizations(int alertTitleId, int alertMessageId) {


        // Exceptions while building or showing the dialog are printed and ignored. The OK button
        // opens the system request screen for this package.
        try {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(alertTitleId);
            builder.setMessage(alertMessageId)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, id) -> {

                        dialog.cancel();

                        Intent intent = new Intent();

                        Log.w(TAG, "We are not ignoring battery optimizations");

                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse("package:" + getPackageName()));

                        startActivity(intent);

                    });

            builder.create().show();

        } catch (Exception e) {

            e.printStackTrace();

        }


    }

    private void showTandC(){

    }
}
