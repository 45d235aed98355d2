/*
 * Reads, writes and removes string values in named SharedPreferences files. Every operation holds
 * the class lock, so calls from different threads and instances never interleave. Writes use
 * commit, so they are saved when the method returns.
 */
package com.ixlazo.javascript;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStorage {

    private final Context context;
	
	public PreferencesStorage(Context context) {
		this.context = context;
	}
	
	public void setValue(String prefsName, String key, String value) {
		synchronized (PreferencesStorage.class) {
			SharedPreferences storage 		= context.getSharedPreferences(prefsName, 0);
			SharedPreferences.Editor editor = storage.edit();
			
			editor.putString(key, value);
			editor.commit();
		}
	}
	
	public String getValue(String prefsName, String key) {
		synchronized (PreferencesStorage.class) {
			SharedPreferences storage = context.getSharedPreferences(prefsName, 0);
			// A missing key returns the empty string rather than null, so callers cannot tell it
			// apart from a stored empty value.
			return storage.getString(key, "");
		}
	}
	
	public void removeKey(String prefsName, String key) {
		synchronized (PreferencesStorage.class) {
			SharedPreferences storage = context.getSharedPreferences(prefsName, 0);
			SharedPreferences.Editor editor = storage.edit();
			
			editor.remove(key);
			editor.commit();
		}
	}
}
