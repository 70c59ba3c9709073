/*
 * Checks what MyFcmListenerService does with an FCM push and with a token refresh. Each push
 * builds a fresh service through Robolectric and hands it an intent, after which the effects are
 * read back. The shadow application's queue of started services shows ServiceSMAP first, then the
 * MediaPlayerService alert. The posted notification is looked up under ServiceSMAP.notificationID.
 * Lines the app sends to the server are awaited with waitFor on received, in the "user: line" form
 * in which the stub server prints what it gets.
 */
package com.solletia.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.mmessanger.StubServerTestSupport;
import com.solletia.service.MediaPlayerService;
import com.solletia.util.DbUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class MyFcmListenerServiceTest extends StubServerTestSupport {

    // a push as Google Play services delivers it
    private static void push(String... keysAndValues) {
        // The "from" extra is set on every push; the caller's extras are added after it.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "server");
        // keysAndValues is read as key, value pairs, so an odd count makes keysAndValues[i + 1]
        // throw on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // handleIntent is called on the created service rather than sending a broadcast, and the
        // tests read its effects as soon as push returns.
        Robolectric.buildService(MyFcmListenerService.class).create().get().handleIntent(intent);
    }

    private static ShadowApplication app() {
        return shadowOf(AppContext.getInstance());
    }

    /**
     * Gives null when nothing has been posted under that ID, which the second test relies on.
     */
    private static Notification notification() {
        return shadowOf(AppContext.getInstance().getSystemService(NotificationManager.class))
                .getNotification(ServiceSMAP.notificationID);
    }

    @Test
    public void pushStartsTheServiceAnswersThePrealertAndAlerts() throws Exception {
        signInAndLoad("nurse", () -> true);
        // Services started during sign-in are cleared so that the next reads see only what the
        // push started.
        app().clearStartedServices();
        push("message", "Bed 9 call", "mpriority", "2", "prealert", "true");

        // getNextStartedService removes entries in start order, so this read takes ServiceSMAP and
        // the next one takes the alert.
        assertEquals(ServiceSMAP.class.getName(), app().getNextStartedService().getComponent().getClassName());
        Intent alert = app().getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), alert.getComponent().getClassName());
        // An "mpriority" of "2" reaches the player as int extra 2; with alwaysEmergency set, 3
        // becomes 1 instead, as the next test shows.
        assertEquals(2, alert.getIntExtra("priority", 0));
        assertEquals("Bed 9 call", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New Message", notification().extras.getString(Notification.EXTRA_TITLE));
        // A "prealert" of "true" makes the app send PREALERT for the signed-in user.
        waitFor(() -> received.contains("nurse: PREALERT"));

        // startCommand runs onStartCommand, after which the shadow reports the foreground
        // notification as attached.
        ServiceSMAP service = Robolectric.buildService(ServiceSMAP.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        List<String> played = new ArrayList<>();
        LocalBroadcastManager.getInstance(AppContext.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent.getAction());
            }
        }, new IntentFilter("com.solletia.MESSAGE_PLAYING_STARTED"));
        // Gives the default notification sound a 1000 ms duration and no preparation delay in
        // ShadowMediaPlayer, so the alert has media to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppContext.getInstance(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildService(MediaPlayerService.class, alert).create().startCommand(0, 1);
        // Runs posted main-looper work, such as the local broadcast delivery, before the results
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.solletia.MESSAGE_PLAYING_STARTED"), played);
        assertEquals(9, shadowOf(AppContext.getInstance().getSystemService(Vibrator.class)).getPattern().length);
    }

    @Test
    public void pushIsDroppedOrQuietByItsStateAndData() throws Exception {
        // Before any sign-in, a push with a message and a priority starts nothing.
        push("message", "logged out", "mpriority", "2");
        assertNull(app().getNextStartedService());

        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.NOT_CONNECTED);
        // A push that carries only "from" still starts nothing.
        push();
        assertNull(app().getNextStartedService());
        push("message", "no priority");
        // A message without "mpriority" starts ServiceSMAP but neither an alert nor a
        // notification.
        assertEquals(ServiceSMAP.class.getName(), app().getNextStartedService().getComponent().getClassName());
        assertNull(app().getNextStartedService());
        assertNull(notification());

        // commit rather than apply writes the flag before the push reads it.
        AppContext.getInstance().getAppTypeSharedPreferences().edit().putBoolean("alwaysEmergency", true).commit();
        push("message", "emergency", "mpriority", "3");
        // This read discards the ServiceSMAP start so that the next one takes the alert.
        app().getNextStartedService();
        assertEquals(1, app().getNextStartedService().getIntExtra("priority", 0));
        assertEquals(Notification.PRIORITY_MAX, notification().priority);
    }

    @Test
    public void newTokenIsStoredAndSentWhenSignedIn() throws Exception {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // Before sign-in, the token is only stored under the CloudIDFirebase config key.
        service.onNewToken("first");
        assertEquals("first", DbUtil.getDbUtil().getStringConfig("CloudIDFirebase"));
        signInAndLoad("nurse", () -> true);
        // Once the user is signed in, a new token is also sent to the server as DEVICEINFO with
        // the token.
        service.onNewToken("second");
        waitFor(() -> received.contains("nurse: DEVICEINFO|second"));
    }
}
