/*
 * Main screen built on the tab layout. It sends the user to the login screen whenever the service
 * reports LOGGED_OUT, and starts a server login through the shared TCP manager. It keeps itself in
 * a static field so other code can reach it. loadOfflineMode closes the login screen and shows the
 * message list without a connection.
 */
package com.solletia.mmessanger;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import com.solletia.service.tcp.TCPConnectionManager;

public class MainActivity extends TabActivity {

    private static final String TAG = "MainActivity";

    private static MainActivity instance;
    public static boolean isTryingToConnect;

    private boolean manualConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only on create, so coming back to this screen after a
        // logout opens the login screen again.
        if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_OUT) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    public void startServiceIfNotRunning() {
        AppContext.getInstance().autoStartForegroundServiceIfRequired();
    }

    public void setCallBack(TCPConnectionManager.TCPConnectionManagerCallback callback) {
        TCPConnectionManager.getTcpManager().setCallback(callback);
    }

    public void connectToServer() {
        Log.i(TAG, "connectToServer, manual " + manualConnection);
        TCPConnectionManager.getTcpManager().sendMsg_login();
    }

    // demo mode: signed in without a server
    public void loggedIn() {
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN);
    }

    public void setManualConnection(boolean manualConnection) {
        this.manualConnection = manualConnection;
    }

    public void loadOfflineMode() {
        Log.i(TAG, "loadOfflineMode");
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
        if (LoginActivity.getLoginActivity() != null) {
            LoginActivity.getLoginActivity().finish();
        }
        setMessagesVisibility(true);
    }

    public void updateClicked(ProgressBar bar) {
        // The progress bar is not touched here; an update is simply a new login attempt.
        connectToServer();
    }
}
