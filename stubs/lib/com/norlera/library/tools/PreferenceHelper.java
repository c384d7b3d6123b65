// Stand-in for the ST20 library's PreferenceHelper (not available): written from its callers.
package com.norlera.library.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own SharedPreferences file.
 */
public class PreferenceHelper {

	private static final String PREFERENCES_NAME = "st_library";
	private final SharedPreferences mPreferences;

	public PreferenceHelper(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public long getLongPreference(String key, long defaultValue) {
		return mPreferences.getLong(key, defaultValue);
	}

	public void setLongPreference(String key, long value) {
		mPreferences.edit().putLong(key, value).apply();
	}
}
