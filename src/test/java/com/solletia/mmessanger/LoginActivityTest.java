/*
 * Exercises the sign-in screen end to end against the stub server: field and settings checks, the
 * server's answer for each test account, the two-factor and password-reset hand-offs, start-up
 * with saved credentials and the battery prompt. Each test starts the app through MainActivity,
 * fills the form with signIn and then polls with waitFor, because the answer arrives later.
 * Outcomes are read from the screen, from ServiceSMAP's login state, from DbUtil's config table,
 * from the intents the activity starts and from the lines the stub logged.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solletia.model.ContactMethod;
import com.solletia.model.Message;
import com.solletia.util.DbUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class LoginActivityTest extends StubServerTestSupport {

    private EditText field(int id) {
        return login.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private CharSequence error(int id) {
        return field(id).getError();
    }

    // signs in and waits for the dialog that the answer opens; returns its message
    private String signInForDialog(String userName, String password) throws InterruptedException {
        // Remembered so that the wait ends only when a newer dialog appears; a dialog left from an
        // earlier attempt would otherwise end it at once.
        Dialog before = ShadowDialog.getLatestDialog();
        signIn(userName, password);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void appStartsOnTheLoginForm() {
        startApp();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals(login.getString(R.string.action_sign_in), text(R.id.sign_in_button));
    }

    @Test
    public void signInReachesTheServerAndClosesTheLoginScreen() throws Exception {
        startApp();
        signIn("nurse", "secret");
        // Right after the click the status shows the secure-session text, and by the time the
        // screen finishes it shows the signing-in text.
        assertEquals(login.getString(R.string.creating_secure_session), text(R.id.login_status_message));
        waitFor(login::isFinishing);
        assertEquals(login.getString(R.string.login_progress_signing_in), text(R.id.login_status_message));
        assertEquals(ServiceSMAP.LoginState.LOGGED_IN, ServiceSMAP.getLoginState());
        // The account's id from the stub's answer is kept as localID, here 1.
        assertEquals(1, DbUtil.getDbUtil().getIntConfig("localID"));
        // The stub logs each line it receives with the user as prefix, so this proves the app sent
        // its device info after signing in.
        waitFor(() -> received.contains("nurse: DEVICEINFO|"));
    }

    @Test
    public void signInChecksItsFieldsTheNetworkAndTheSettings() {
        startApp();
        // Both empty fields are flagged together, without contacting the server.
        signIn("", "");
        assertEquals(login.getString(R.string.error_field_required), error(R.id.email));
        assertEquals(login.getString(R.string.error_field_required), error(R.id.password));

        prefs().edit().putString("serverPort", "").commit();
        signIn("nurse", "secret");
        assertEquals(login.getString(R.string.setting_are_empty), ShadowToast.getTextOfLatestToast());

        // The port is still empty here, yet the latest toast is the network one.
        shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        signIn("nurse", "secret");
        assertEquals(login.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
    }

    @Test
    public void demoModeAcceptsOnlyTheDemoCredentials() throws Exception {
        prefs().edit().putBoolean("demoMode", true).commit();
        startApp();
        signIn("androiduser", "secret");
        // No wait is needed, because in demo mode a wrong password is rejected on the spot.
        assertEquals(login.getString(R.string.error_incorrect_password), error(R.id.password));
        signIn("androiduser", "underwoodstreet");
        waitFor(login::isFinishing);
        assertEquals(ServiceSMAP.LoginState.LOGGED_IN, ServiceSMAP.getLoginState());
    }

    @Test
    public void failedSignInShowsTheServersCodeAndLogsOut() throws Exception {
        startApp();
        signIn("nurse", "wrong");
        waitFor(() -> error(R.id.password) != null);
        assertEquals(login.getString(R.string.error_incorrect_password), error(R.id.password));
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
        // A rejected sign-in leaves userNameA absent, which reads back as "".
        assertEquals("", DbUtil.getDbUtil().getStringConfig("userNameA"));

        signIn("nobody", "secret");
        waitFor(() -> error(R.id.email) != null);
        assertEquals(login.getString(R.string.error_incorrect_user_name), error(R.id.email));

        signIn("nurse", "wrong");
        waitFor(() -> error(R.id.password) != null);
        // Counting from the start of this test, this is the account's third wrong password, and
        // the stub answers it with a dialog instead of a field error.
        assertEquals(login.getString(R.string.account_suspended), signInForDialog("nurse", "wrong"));
        assertEquals(login.getString(R.string.account_has_been_locked), signInForDialog("locked", "secret"));
        assertEquals(login.getString(R.string.no_devices), signInForDialog("nodevices", "secret"));
    }

    @Test
    public void refusedConnectionFailsTheSignIn() throws Exception {
        // Port 0 asks the system for any free port; closing the socket right away leaves nothing
        // listening there, so the app's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs().edit().putString("serverPort", String.valueOf(closed.getLocalPort())).commit();
        }
        startApp();
        signIn("nurse", "secret");
        waitFor(() -> error(R.id.email) != null);
        assertEquals(login.getString(R.string.error_unknown), error(R.id.email));
        assertEquals(ServiceSMAP.LoginState.LOGGED_OUT, ServiceSMAP.getLoginState());
    }

    @Test
    public void twoFactorOpensTheVerificationScreens() throws Exception {
        startApp();
        // The dialog names the contact method, here "phone".
        assertEquals(String.format(login.getString(R.string.verification_code_sent), "phone"),
                signInForDialog("onedevice", "secret"));
        Intent verification = pressOk();
        assertEquals(VerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertEquals("phone", verification.getStringExtra("contactMethodName"));
        assertEquals("1", verification.getStringExtra("contactMethodId"));
        assertFalse(verification.getStringExtra("flowId").isEmpty());
        assertTrue(login.isFinishing());

        // A fresh login screen, built directly without going through MainActivity again.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(login.getString(R.string.select_two_factor), signInForDialog("twodevices", "secret"));
        Intent devices = pressOk();
        assertEquals(VerificationDevicesActivity.class.getName(), devices.getComponent().getClassName());
        ArrayList<ContactMethod> contactMethods = devices.getParcelableArrayListExtra("contactMethods");
        assertEquals("email", contactMethods.get(1).getName());
        assertEquals("login_selectDevice", DbUtil.getDbUtil().getStringConfig("TwoFactorState"));
    }

    @Test
    public void passwordResetOpensTheResetScreen() throws Exception {
        startApp();
        assertEquals(login.getString(R.string.password_reset_needed), signInForDialog("expired", "secret"));
        Intent reset = pressOk();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertFalse(reset.getStringExtra("flowId").isEmpty());
        assertEquals("login_expiredPassword", DbUtil.getDbUtil().getStringConfig("TwoFactorState"));
    }

    @Test
    public void busyServerShowsItThenServesTheApp() throws Exception {
        // read blocks until the stub writes its first byte on this connection, so the connection
        // is fully up before the app tries its own.
        try (Socket otherApp = new Socket("127.0.0.1", port)) {
            otherApp.getInputStream().read();
            startApp();
            signIn("nurse", "secret");
            // While this socket stays open, the app shows the busy text.
            waitFor(() -> text(R.id.login_status_message).equals(login.getString(R.string.server_busy)));
        }
        // Once the try block has closed the other connection, the app's sign-in goes through.
        waitFor(login::isFinishing);
    }

    @Test
    public void forgotPasswordShowsOnceTheServerAnswers() throws Exception {
        startApp();
        // The link appears only after the server answers, so it has to be polled for.
        waitFor(() -> login.findViewById(R.id.forgot_password).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.forgot_password).performClick();
        assertEquals(EnterUsernameActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsMenuOpensTheSettingsThatTheAppReads() {
        startApp();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(login).getNextStartedActivity();
        // The settings activity is built from the intent the menu started, and its preference
        // fragment sits in the content view.
        PreferenceFragment fragment = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class, settings)
                .setup().get().getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("serverPort")).setText("6000");
        ((CheckBoxPreference) fragment.findPreference("demoMode")).setChecked(true);
        // Changing a preference writes straight through to the shared preferences the app reads.
        assertEquals("6000", prefs().getString("serverPort", ""));
        // demoMode is a static copy that only loadSettings refreshes.
        SettingsFragment.loadSettings();
        assertTrue(SettingsFragment.demoMode);
    }

    @Test
    public void startUpWithSavedCredentials() throws Exception {
        // The same user in the settings and in config, plus a stored message, let start-up skip
        // the form.
        prefs().edit().putString("userName", "nurse").putString("password", "secret").commit();
        DbUtil db = DbUtil.getDbUtil();
        db.setConfig("userNameA", "nurse");
        db.setConfig("passwordA", "secret");
        db.setConfig("localID", 1);
        db.addMessage(new Message(0, 7, "stored", 1, 0, false, null, null));
        startApp();
        assertEquals("nurse", field(R.id.email).getText().toString());
        assertTrue(login.isFinishing());
        assertEquals(ServiceSMAP.LoginState.NOT_CONNECTED, ServiceSMAP.getLoginState());
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_frame).getVisibility());

        // another user's data is cleared and the settings' user signs in
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_OUT);
        db.setConfig("userNameA", "someone");
        startApp();
        // The stored message belonged to the other user and is gone.
        assertNull(db.getMessageByServerID(7));
        assertEquals("nurse", db.getStringConfig("userNameA"));
        waitFor(() -> ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN);
    }

    @Test
    public void batteryPromptAtMostThreeTimesAndBackMovesToTheBackground() throws Exception {
        // Battery optimisation is marked as not ignored, the opposite of the base class's setting,
        // so the prompt opens.
        shadowOf(AppContext.getInstance().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(AppContext.getInstance().getPackageName(), false);
        startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Each prompt is counted in config, and the first start leaves the count at 1.
        assertEquals(1, DbUtil.getDbUtil().getIntConfig("numberOfRequestsForBattery"));

        DbUtil.getDbUtil().setConfig("numberOfRequestsForBattery", 3);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The pause and the idle give a prompt the chance to appear; at a count of 3 none does, so
        // the latest dialog is still the first one.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(prompt, ShadowDialog.getLatestDialog());

        // Back is reported as handled and does not finish the activity.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(login.isFinishing());
    }
}
