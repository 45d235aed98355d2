package hr.lanlelin.n54261010;

import static hr.lanlelin.n54261010.HomeActivityTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.ixlazo.fragment.AudioPlayerFragment;

import hr.lanlelin.n54261010.service.AudioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** device://audio/play and /stop, the stream played by AudioPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/**
	 * Field initialisers run before the constructor, so the activity is set up and the service is
	 * created before the streams and the binding are registered.
	 */
	private final ActivityController<HomeActivity> home = start();
	private final HomeActivity activity = home.get();
	private final AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();

	public AudioPlayerTest() {
		// The host's part: the streams, and the service for the bind intent
		for (String stream : asList("radio", "other", "broken")) {
			// Every stream lasts 60000 ms. The broken one has an error scheduled 1000 ms in, which
			// the two-second idle in the failing test reaches.
			MediaInfo info = new MediaInfo(60000, 0);
			if (stream.equals("broken")) {
				info.scheduleErrorAtOffset(1000, 1, 0);
			}
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/" + stream), info);
		}
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(activity, AudioPlayerService.class), new ComponentName(activity, AudioPlayerService.class),
				service.onBind(null));
		// Drains the start-up callbacks so that each test sees only its own.
		pageCalls(activity);
	}

	private void play(String stream) {
		request(activity, "audio/play", "{\"params\":{\"url\":\"" + stream + "\"},\"callback\":\"heard\"}");
	}

	private static String heard(String stream, int state) {
		// Matches what callbackUrl produces: slashes are escaped and the state arrives as a quoted
		// string, e.g. heard("http:\/\/localhost\/radio","1").
		return "javascript:heard(\"" + stream.replace("/", "\\/") + "\",\"" + state + "\")";
	}

	@Test
	public void playsStreamsOneAfterTheOtherAndStops() {
		play("http://localhost/radio");
		request(activity, "audio/stop", "{}");
		// A play stopped before the looper runs leaves no callback and no bound service
		// connection.
		assertEquals(asList(), pageCalls(activity));
		assertEquals(asList(), shadowOf(activity.getApplication()).getBoundServiceConnections());
		play("http://localhost/radio");
		assertEquals(asList(heard("http://localhost/radio", 1)), pageCalls(activity));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(activity.getString(R.string.ixlazo_app_name) + " radio player", shadowOf(notification).getContentTitle());
		assertEquals("http://localhost/radio", shadowOf(notification).getContentText());

		// A second play switches streams, and only the new URL is reported.
		play("http://localhost/other");
		assertEquals(asList(heard("http://localhost/other", 1)), pageCalls(activity));

		request(activity, "audio/stop", "{}");
		assertEquals(AudioPlayerService.STATE_STOP, service.getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(asList(heard("http://localhost/other", 3)), pageCalls(activity));
	}

	@Test
	public void failingStreamIsHeardAndAnotherPlaysAfterIt() {
		play("http://localhost/broken");
		assertEquals(asList(heard("http://localhost/broken", 1)), pageCalls(activity));
		// Idling two seconds passes the scheduled error. The last loaded URL then carries state 4
		// while the service reports STATE_ERROR.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(AudioPlayerService.STATE_ERROR, service.getState());
		assertEquals(heard("http://localhost/broken", 4), shadowOf(webViewOf(activity)).getLastLoadedUrl());
		// A URL with no media info also ends in state 4, and a good stream still plays after it.
		play("malformed");
		assertEquals(asList(heard("malformed", 4)), pageCalls(activity));
		play("http://localhost/radio");
		assertEquals(asList(heard("http://localhost/radio", 1)), pageCalls(activity));
	}

	@Test
	public void emptyUrlPlaysNothingAndThePlayerOutlivesTheActivity() {
		play("");
		assertEquals(asList(), pageCalls(activity));
		Object fragment = activity.getSupportFragmentManager().findFragmentByTag(AudioPlayerFragment.TAG);
		// The same fragment instance is found by tag in the activity that recreate returns.
		assertSame(fragment, home.recreate().get().getSupportFragmentManager().findFragmentByTag(AudioPlayerFragment.TAG));
	}
}
