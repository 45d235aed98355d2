package com.ixlazo;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the web app: device://handler/method?url-encoded JSON
 */
public class DeviceUrl {

	private final String host;
	private final String method;
	private JSONObject paramsJson;

	public DeviceUrl(String url) {
		Uri uri = Uri.parse(url);
		host = uri.getHost();
		method = uri.getLastPathSegment();
		try {
			// getQuery returns the query already decoded. A missing query gives "{}", and text
			// that is not JSON falls to the catch, so getParamsJson never returns null.
			paramsJson = new JSONObject(uri.getQuery() == null ? "{}" : uri.getQuery());
		} catch (JSONException e) {
			paramsJson = new JSONObject();
		}
	}

	public String getHost() {
		return host;
	}

	public String getMethod() {
		return method;
	}

	public JSONObject getParamsJson() {
		return paramsJson;
	}

	/** javascript:callback("value", ...), each value as a JSON string literal */
	public static String callbackUrl(String callback, Object... values) {
		StringBuilder url = new StringBuilder("javascript:").append(callback).append('(');
		for (int i = 0; i < values.length; i++) {
			// String.valueOf turns numbers and null into text, and quote escapes / as \/. So
			// callbackUrl("heard", "a/b", 1) gives javascript:heard("a\/b","1").
			url.append(i > 0 ? "," : "").append(JSONObject.quote(String.valueOf(values[i])));
		}
		return url.append(')').toString();
	}
}
