/*
 * Turns Firebase push data into an alert: onMessageReceived passes the data map to parseMessage,
 * which drops empty payloads and anything received while logged out, starts the foreground service
 * and answers pre-alerts. Only when a priority key is present does it post a notification through
 * sendNotification and start MediaPlayerService with that priority and a vibration pattern.
 * onNewToken stores each refreshed token in the config database and, when logged in, resends
 * device info over TCP.
 */
package com.solletia.service.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
	
	public static final String TAG = "Firebase notif";

	@Override
	public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived");
        parseMessage(message.getFrom(), message.getData());
    }
	
	private void parseMessage(String from, Map<String, String> data) {
        Log.d(TAG, "parsing message ");
		
		//validation check - we dismiss the message in the following cases:
		//		1. there is no data
		//		2. the client is "logged out"
		if(data == null || data.isEmpty() || ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_OUT)
		{			
			return;
		}
		
		//we have incoming msg, start the foreground service
		AppContext.getInstance().autoStartForegroundServiceIfRequired();
		
		//get the message text
		String msgText = data.get("message");
		
		//parse the priority
		String priority = data.get("mpriority");
		// The pre-alert is handled separately from the priority, so a payload with "prealert" set
		// to "true" but no "mpriority" still calls respondToPreAlert yet posts no notification and
		// starts no sound.
		String prealert = data.get("prealert");
		
		if("true".equals(prealert)) {
			Log.d(TAG, "we have prealert and the timestamp is " + data.get("timestamp"));
			AppContext.getInstance().respondToPreAlert();
		}

		
		if (priority != null)
		{
			// The priority must be a decimal integer string, or parseInt throws and none of the
			// alerting below runs.
			int alertPriority = Integer.parseInt(priority);
			
			//Check if alwaysEmergency pref is true, if so set as emergency 
			SharedPreferences appTypeP = AppContext.getInstance().getAppTypeSharedPreferences();
			Boolean alwaysEmergency = appTypeP.getBoolean("alwaysEmergency", false);

			// The "alwaysEmergency" preference, false by default, overrides the incoming value for
			// both the notification and the media service, so an "mpriority" of "3" becomes 1.
			if(alwaysEmergency) {
				alertPriority = 1;
			}
			
			sendNotification(msgText, alertPriority);
		    Intent in = new Intent(this,MediaPlayerService.class);
		    in.putExtra("priority", alertPriority);
			in.putExtra("vibrate_pattern", new long[]{0, 500, 500, 500, 500, 500, 500, 500,500});    
			this.startService(in);
			 
			Log.i(TAG, "Received: " + data.toString());
		}
	}

	// Creates notification based on the message text and priority
    private void sendNotification(String msgText, int priority) {

    	Log.d(TAG, "sendNotif " + msgText + " p " + priority);
    	
    	//Waking screen
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	Log.i(TAG, "screen on................................."+pm.isInteractive());
    	// Wake locks are taken only while the screen is off, and both are timed to 10 seconds, so
    	// they lapse without any release call.
    	if (!pm.isInteractive()) {
	        pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
	        				PowerManager.ON_AFTER_RELEASE |
	        				PowerManager.FULL_WAKE_LOCK |  
	        				PowerManager.ACQUIRE_CAUSES_WAKEUP), "Appear Lite:MyLock")
	            .acquire(10*1000L /*10 seconds*/);
	        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Appear Lite:MyCpuLock")
	        .acquire(10*1000L /*10 seconds*/);
        }
    	
    	// The channel is registered before the notification is built and posted on it.
    	ServiceSMAP.registerNotificationChannel(this);
		// Posting under the fixed notificationID replaces the previous message notification
		// instead of adding another.
		Notification notification = ServiceSMAP.buildNotification(ServiceSMAP.configureBaseNotificationBuilder(this, priority)
				.setContentTitle("New Message").setContentText(msgText)
				.setContentIntent(ServiceSMAP.generateNotificationContentIntent(this)), true);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(ServiceSMAP.notificationID, notification);
		
    }
    
	@Override
	public void onNewToken(String token) {
	    Log.d(TAG, "Refreshed token");

	    // The token is stored whatever the login state, but it reaches the server only when the
	    // user is logged in.
	    DbUtil.getDbUtil().setConfig("CloudIDFirebase", token);
	    
		if(ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN)
		{
			TCPConnectionManager.getTcpManager().sendMsg_deviceInfo();
		}
	}

}
