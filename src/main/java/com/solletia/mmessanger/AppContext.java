/*
 * Keeps the running Application object in a static field, so code that has no Context of its own,
 * such as the TCP manager and the settings, can reach preferences, start activities and start the
 * foreground service. The field is set only in onCreate, so the static getters return null until
 * the application has been created.
 */
package com.solletia.mmessanger;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.solletia.service.tcp.TCPConnectionManager;

public class AppContext extends Application {

    private static final String TAG = "AppContext";

    public static final boolean SECURE_FLAG_ENABLED = true;
    public static final String APP_TYPE_PREFERENCES = "appTypePreferences";

    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public SharedPreferences getAppTypeSharedPreferences() {
        return getSharedPreferences(APP_TYPE_PREFERENCES, MODE_PRIVATE);
    }

    public void restartApp() {
        Log.i(TAG, "restartApp");
        // NEW_TASK is required when starting an activity from an Application context, which has no
        // task of its own. CLEAR_TASK drops the activities already in that task, so MainActivity
        // comes up alone.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void sendVersionRequest() {
        TCPConnectionManager.getTcpManager().sendMsg_versionRequest();
    }

    public void respondToPreAlert() {
        TCPConnectionManager.getTcpManager().sendMsg_preAlertResponse();
    }

    public void autoStartForegroundServiceIfRequired() {
        if (ServiceSMAP.getService() == null) {
            Log.d(TAG, "starting the foreground service");
            ContextCompat.startForegroundService(this, new Intent(this, ServiceSMAP.class));
        }
    }
}
