package hr.lanlelin.n54261010;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlazo.DeviceUrl;
import com.ixlazo.billing.DevicePurchasesHandler;
import com.ixlazo.fragment.AudioPlayerFragment;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.PreferencesStorage;

import org.json.JSONObject;

/**
 * Shows the web app in a WebView and serves its device:// requests.
 */
public class HomeActivity extends FragmentActivity implements AudioPlayerFragment.OnStateChangeCallback {

	/**
	 * Set on every onCreate, so it always points at the newest activity.
	 */
	public static HomeActivity mApp;

	private WebView webView;
	private final DevicePurchasesHandler purchasesHandler = new DevicePurchasesHandler();
	private AudioPlayerFragment audioPlayer;
	private String audioCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = this;

		// The fragment is looked up by tag first, so after a recreate the existing one is reused
		// instead of a second being added.
		audioPlayer = (AudioPlayerFragment) getSupportFragmentManager().findFragmentByTag(AudioPlayerFragment.TAG);
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayerFragment();
			getSupportFragmentManager().beginTransaction().add(audioPlayer, AudioPlayerFragment.TAG).commit();
		}
		audioPlayer.setOnStateChangeCallback(this);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new AndroidDevice(this), "AndroidDevice");
		webView.addJavascriptInterface(new PreferencesStorage(this), "PreferencesStorage");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("device://")) {
					return false;
				}
				DeviceUrl deviceUrl = new DeviceUrl(url);
				if ("purchases".equals(deviceUrl.getHost())) {
					purchasesHandler.handle(deviceUrl);
				} else if ("audio".equals(deviceUrl.getHost())) {
					handleAudio(deviceUrl);
				}
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(getString(R.string.home_url));
	}

	private void handleAudio(DeviceUrl url) {
		JSONObject json = url.getParamsJson();
		// A request without a callback keeps the earlier one, so a stop sent as {} still reports
		// to the callback of the last play.
		audioCallback = json.optString("callback", audioCallback);
		if ("play".equals(url.getMethod())) {
			JSONObject params = json.optJSONObject("params");
			// When params is missing, a null stream URL is passed on as is.
			audioPlayer.setStreamUrl(params == null ? null : params.optString("url"));
			audioPlayer.startPlayback();
		} else if ("stop".equals(url.getMethod())) {
			audioPlayer.stopPlayback();
		}
	}

	@Override
	public void onStateChanged() {
		goUrl(DeviceUrl.callbackUrl(audioCallback, audioPlayer.getStreamUrl(), audioPlayer.getStreamState()));
	}

	public void goUrl(String url) {
		webView.loadUrl(url);
	}
}
