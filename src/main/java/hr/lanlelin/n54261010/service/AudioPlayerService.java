/*
 * Plays a network audio stream in a bound Android service and reports playback changes by
 * broadcast. A client binds, gets the service from the binder and calls playUrl, which replaces
 * the MediaPlayer, sets the URL as its data source and starts asynchronous preparation. When
 * preparation finishes, onPrepared starts playback, moves the service to the foreground with an
 * ongoing notification that reopens HomeActivity with the URL, and broadcasts the play action.
 * stop and onError leave the foreground and may broadcast stop or error actions, while the shared
 * state field records which phase the player is in.
 */
package hr.lanlelin.n54261010.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import hr.lanlelin.n54261010.HomeActivity;
import hr.lanlelin.n54261010.R;

import java.io.IOException;

/**
 * Service responsible for playing and stopping the radio stream.
 * 
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = AudioPlayerService.class.getName();

    public static final int STATE_STOP = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PREPARED = 3;
    /**
     * STATE_IDLE has the same value, 3, as STATE_PREPARED, so getState cannot tell them apart; a
     * freshly created service reports 3.
     */
    public static final int STATE_IDLE = STATE_PREPARED;
    public static final int STATE_ERROR = 4;
    private static final int NOTIFICATION_ID = 10;

    public static final String INTENT_ACTION_PLAY = "com.ixlazo.AudioPlayerService.ACTION_PLAY";
    public static final String INTENT_ACTION_STOP = "com.ixlazo.AudioPlayerService.ACTION_STOP";
    public static final String INTENT_ACTION_ERROR = "com.ixlazo.AudioPlayerService.ACTION_ERROR";

    private int state = STATE_IDLE;
    private MediaPlayer mediaPlayer;
    /**
     * Kept so that onPrepared can put the current stream URL into the notification.
     */
    public String url;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Plays provided stream url. Asynchronous call!!!!
     * 
     * @param url the url to be downloaded and played after it
     */
    public void playUrl(String url) {
        // Set to true here, so each call goes through changeDataSource and releases any previous
        // player.
        boolean changeDataSource = true;

        this.url = url;

        if (changeDataSource) {
            changeDataSource(this.url);
        } else {
            // stop the player without broadcasting to the receivers
            stop(false);
        }

        // onError nulls mediaPlayer when setDataSource throws an IllegalArgumentException or
        // IOException, so preparation is skipped.
        if (mediaPlayer == null) {
            return; // setDataSource() failed
        }

        // mediaPlayer.start() will be called on callback in onPrepared method
        mediaPlayer.prepareAsync();

        // Set after prepareAsync returns; onPrepared later moves it to STATE_PLAY, or onError
        // moves it to STATE_ERROR.
        state = STATE_PREPARING;
    }

    /**
     * Stops the player and broadcast an intent to all registered receivers.
     */
    public void stop() {
        stop(true);
    }

    public void stop(boolean triggerBroadcast) {

        // Only a playing player is stopped; in any other state, including preparing, nothing
        // happens and nothing is broadcast.
        if (state == STATE_PLAY) {
            mediaPlayer.stop();

            state = STATE_STOP;

            if (triggerBroadcast) {
                broadcastIntent(INTENT_ACTION_STOP);
            }

            // remove sticky (ongoing) notification
            stopForeground(true);
        }
    }

    private void changeDataSource(String url) {
        if (mediaPlayer != null) {
            // The old player's native resources are freed before a new instance replaces the
            // field.
            mediaPlayer.release();
            state = STATE_IDLE;
        }

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // sets the callback methods (when buffering is finished player can
        // play)
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);

        try {
            mediaPlayer.setDataSource(url);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
            // Runs the same cleanup as a player error: releases and nulls the player, leaves the
            // foreground and broadcasts the error action.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }

    }

    public void broadcastIntent(String action) {
        // send the given action to all registered receivers
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release(); // free the data source
            mediaPlayer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed after being
        // started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startForeground(String url) {
        Context ctx = getApplicationContext();

        Intent notificationIntent = new Intent(ctx, HomeActivity.class);
        notificationIntent.putExtra("url", url);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0, so the notification carries the latest URL.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(ctx, getString(R.string.ixlazo_app_name) + " radio player",
                url, pi);

        // NOTIFICATION_ID 10 is reused, so each new play replaces the same ongoing notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        // State becomes STATE_PLAY before the broadcast, so a receiver that calls getState sees
        // playback.
        state = STATE_PLAY;
        startForeground(url);
        broadcastIntent(INTENT_ACTION_PLAY);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            state = STATE_ERROR;
            mediaPlayer = null;
        }
        stopForeground(true);
        broadcastIntent(INTENT_ACTION_ERROR);

        // Returning true tells MediaPlayer the error was handled, so no completion callback
        // follows.
        return true;
    }
}
