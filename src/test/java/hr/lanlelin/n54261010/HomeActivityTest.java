package hr.lanlelin.n54261010;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.PreferencesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's start, as Android launches it, and the page's two JavaScript objects. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private final HomeActivity activity = start().get();
	private final ShadowWebView webView = shadowOf(webViewOf(activity));

	static ActivityController<HomeActivity> start() {
		return Robolectric.buildActivity(HomeActivity.class).setup();
	}

	static WebView webViewOf(HomeActivity activity) {
		// The WebView is the content view's only child, because onCreate passes it to
		// setContentView.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the page does: navigates to device://handler/method?JSON, url-encoded. */
	static void request(HomeActivity activity, String handlerAndMethod, String json) {
		WebView webView = webViewOf(activity);
		// Uri.encode percent-encodes the JSON, and DeviceUrl reads it back decoded. The assertion
		// fails if the client lets the URL load.
		String url = "device://" + handlerAndMethod + "?" + Uri.encode(json);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
	}

	/** The page's callbacks: each URL loaded until the app is idle (each load is a new String) */
	static List<String> pageCalls(HomeActivity activity) {
		ShadowWebView webView = shadowOf(webViewOf(activity));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> urls = new ArrayList<String>();
		String last = webView.getLastLoadedUrl();
		while (!looper.isIdle()) {
			// Running one task at a time lets a callback be recorded even when a later task loads
			// another URL over it.
			looper.runOneTask();
			if (last != webView.getLastLoadedUrl()) {
				urls.add(last = webView.getLastLoadedUrl());
			}
		}
		return urls;
	}

	@Test
	public void startsWithTheWebAppAndItsBridge() {
		assertEquals(activity.getString(R.string.home_url), webView.getLastLoadedUrl());
		assertTrue(webViewOf(activity).getSettings().getJavaScriptEnabled());
		assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webViewOf(activity), "http://localhost/next"));
		assertTrue(webView.getJavascriptInterface("AndroidDevice") instanceof AndroidDevice);
		assertTrue(webView.getJavascriptInterface("PreferencesStorage") instanceof PreferencesStorage);
	}

	@Test
	public void deviceIdIsMadeOnceWhenAndroidHasNoneOrTheBrokenOne() throws Exception {
		String madeId = deviceIdFor(null);
		assertEquals(16, madeId.length());
		assertEquals(madeId, new String(Files.readAllBytes(new File(activity.getFilesDir(), "DEVICEID").toPath())));
		// With the broken ID, the ID stored by the first call is returned instead of a new one. A
		// usable Android ID is returned as it is.
		assertEquals(madeId, deviceIdFor("9774d56d682e549c"));
		assertEquals("0123456789abcdef", deviceIdFor("0123456789abcdef"));
	}

	private String deviceIdFor(String androidId) throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		// getDeviceId caches its answer in the static sID. Clearing it by reflection before each
		// lookup makes the new setting count.
		java.lang.reflect.Field cached = AndroidDevice.class.getDeclaredField("sID");
		cached.setAccessible(true);
		cached.set(null, null);
		return ((AndroidDevice) webView.getJavascriptInterface("AndroidDevice")).getDeviceId();
	}

	@Test
	public void preferencesAreSetReadAndRemoved() {
		PreferencesStorage storage = (PreferencesStorage) webView.getJavascriptInterface("PreferencesStorage");
		// A missing key reads as an empty string, both before it is set and after it is removed.
		assertEquals("", storage.getValue("page", "volume"));
		storage.setValue("page", "volume", "7");
		assertEquals("7", storage.getValue("page", "volume"));
		storage.removeKey("page", "volume");
		assertEquals("", storage.getValue("page", "volume"));
	}
}
