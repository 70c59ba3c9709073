/*
 * Each start command replaces any sound already playing with a new MediaPlayer. The service stops
 * when playback ends or setup fails, and local broadcasts report when playing starts and when the
 * player is released.
 */
package com.solletia.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// plays the alert of a new message: vibration and the default alarm (priority 1) or notification sound
public class MediaPlayerService extends Service {

    private static final String TAG = "MediaPlayerService";

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int priority = intent.getIntExtra("priority", 0);
        // If no pattern is given, there is no vibration; repeat index -1 plays the pattern once.
        long[] vibratePattern = intent.getLongArrayExtra("vibrate_pattern");
        if (vibratePattern != null) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibratePattern, -1);
        }
        // Releasing the previous player first keeps a single sound playing and sends its finished
        // broadcast before the new sound starts.
        stopPlaying();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(priority == 1
                    ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION).build());
            mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(priority == 1
                    ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION));
            // The service stops itself after one playback, and onDestroy then releases the player.
            mediaPlayer.setOnCompletionListener(player -> stopSelf());
            mediaPlayer.prepare();
            mediaPlayer.start();
            broadcast("com.solletia.MESSAGE_PLAYING_STARTED");
        } catch (Exception e) {
            Log.e(TAG, "alert sound failed " + e.getMessage());
            stopSelf();
        }
        // NOT_STICKY: the service is not recreated after being killed, so an interrupted sound is
        // not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            broadcast("com.solletia.MESSAGE_PLAYING_FINISHED");
        }
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
