/*
 * Retained fragment that binds to AudioPlayerService and plays the stream URL set through
 * setStreamUrl. startPlayback binds on demand. Binding completes asynchronously, so a play request
 * made before the service connects is kept in playRequestPending and run in onServiceConnected.
 * Play, stop and error broadcasts from the service are received between onStart and onStop and
 * forwarded to the OnStateChangeCallback. stopPlayback, which onDestroy also runs, stops the
 * service and unbinds.
 */
package com.ixlazo.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import hr.lanlelin.n54261010.service.AudioPlayerService;

public class AudioPlayerFragment extends Fragment {

	public static final String TAG = AudioPlayerFragment.class.getName();
	
	private Context ctx;
	private String streamUrl;
    private AudioPlayerService apService;
    private OnStateChangeCallback callback;

    /**
     * Set when startPlayback runs before the service is connected. It is cleared when the queued
     * play runs, or by stopPlayback, so a stop before connection cancels the queued play.
     */
    private boolean playRequestPending = false;
    /**
     * True only after bindService reports success; it guards against binding twice or unbinding
     * when not bound.
     */
    private boolean bound = false;

    /**
     * Monitor AudioPlayerService broadcasts and forward to {@link OnStateChangeCallback}
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (callback != null) {
				callback.onStateChanged();
			}
		}
	};

    /**
     * Connection to the {@link AudioPlayerService}; runs a pending play request once bound.
     */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			apService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Casting to LocalBinder gives direct access to the service object for playUrl, stop
			// and getState.
			apService = ((AudioPlayerService.LocalBinder) service).getService();
			
	    	// If there is playback request, execute it.
	        if (playRequestPending) {
	    		playRequestPending = false;
	    		// streamUrl is checked again because it may have been changed or cleared between
	    		// the request and the connection.
	    		if (!TextUtils.isEmpty(streamUrl)) {
	    			apService.playUrl(streamUrl);
	    		}
	        }
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onStart, onStop and the bind helpers all use ctx, so they rely on the fragment being
		// attached.
		this.ctx = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.ctx = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, the binding and any pending play survive activity
		// recreation, and onDestroy runs only when the fragment itself is removed.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayback();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// All three actions reach the same receiver, which ignores the action and simply notifies
		// the callback.
		ctx.registerReceiver(receiver, new IntentFilter(AudioPlayerService.INTENT_ACTION_PLAY));
		ctx.registerReceiver(receiver, new IntentFilter(AudioPlayerService.INTENT_ACTION_STOP));
		ctx.registerReceiver(receiver, new IntentFilter(AudioPlayerService.INTENT_ACTION_ERROR));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ctx.unregisterReceiver(receiver);
	}
	
	public boolean startPlayback() {
		boolean success = true;
        // Returns false without binding when no URL is set. True means play was started or queued,
        // not that playback succeeded.
        if (TextUtils.isEmpty(streamUrl)) {
        	success = false;
		} else {
			bindService();
	        if (apService != null) {
	        	apService.playUrl(streamUrl);
	        } else {
	            playRequestPending = true;
	        }
		}
        return success;
	}
	
	public void stopPlayback() {
		playRequestPending = false;
        if (apService != null) {
        	apService.stop();
        }
        unbindService();
	}
	
	private void bindService() {
		if (!bound) {
			// Binding goes through the application context, and unbindService uses the same one.
			// If bindService returns false, bound stays false and the next startPlayback tries
			// again.
			bound = ctx.getApplicationContext().bindService(new Intent(ctx, AudioPlayerService.class),
                    connection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void unbindService() {
        if (bound) {
            ctx.getApplicationContext().unbindService(connection);        	
            bound = false;
            apService = null;
        }
	}
	
	public int getStreamState() {
		return getStreamState(streamUrl);
	}
	
	public int getStreamState(String forUrl) {
		int state = AudioPlayerService.STATE_IDLE;
		// Returns STATE_IDLE unless forUrl is the current stream and the service is connected. For
		// example, asking about another URL while one plays gives STATE_IDLE.
		if (streamUrl != null && streamUrl.equals(forUrl) && apService != null) {
			state = apService.getState();
		}
		return state;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}
	
	public void setOnStateChangeCallback(OnStateChangeCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Callback that can be registered with AudioPlayerFragment instance to receive playback state changes.
	 */
	public interface OnStateChangeCallback {
		void onStateChanged();
	}
}
