/*
 * Foreground service that keeps the app alive behind a permanent notification. It also holds, in
 * static fields, the login state that the activities and the TCP manager read and change. The
 * static service field is set in onCreate and cleared in onDestroy, which is how AppContext
 * decides whether the service must be started. The static helpers build the channel, the builders
 * and the content intent for this notification, and other code can reuse them.
 */
package com.solletia.mmessanger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solletia.service.tcp.TCPConnectionManager;

public class ServiceSMAP extends Service {

    private static final String TAG = "ServiceSMAP";
    private static final String CHANNEL_ID = "messages";

    public static final int notificationID = 1;

    public enum LoginState {LOGGED_OUT, NOT_CONNECTED, LOGGED_IN}

    /**
     * Static and in memory only, so every new process starts as LOGGED_OUT, and MainActivity then
     * opens the login screen.
     */
    private static LoginState loginState = LoginState.LOGGED_OUT;
    private static ServiceSMAP service;

    public static LoginState getLoginState() {
        return loginState;
    }

    public static void setLoginState(LoginState state) {
        Log.d(TAG, "login state " + state);
        loginState = state;
    }

    public static ServiceSMAP getService() {
        return service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created on every start command, because on Android 8 and later the notification passed
        // to startForeground needs its channel to exist.
        registerNotificationChannel(this);
        startForeground(notificationID, buildNotification(configureBaseNotificationBuilder(this, 0)
                .setContentTitle(BuildConfig.app_name)
                .setContentIntent(generateNotificationContentIntent(this)), false));
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // then null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void shutDown(boolean removeNotification) {
        Log.i(TAG, "shutDown");
        TCPConnectionManager.getTcpManager().disconnect();
        // The socket close is only queued on the TCP manager's writer thread, so it can complete
        // after the service has stopped.
        stopForeground(removeNotification);
        stopSelf();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void registerNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    // priority 1 is an emergency
    public static NotificationCompat.Builder configureBaseNotificationBuilder(Context context, int priority) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat);
        // Only priority 1 raises the builder to maximum priority with the alarm category; every
        // other value keeps the builder's defaults.
        if (priority == 1) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM);
        }
        return builder;
    }

    public static Notification buildNotification(NotificationCompat.Builder builder, boolean autoCancel) {
        return builder.setAutoCancel(autoCancel).build();
    }

    public static PendingIntent generateNotificationContentIntent(Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT means every call shares one PendingIntent;
        // FLAG_IMMUTABLE stops whoever receives it from changing the intent.
        return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
