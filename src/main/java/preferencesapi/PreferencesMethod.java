/*
 * Reads and writes single values for the page's preferences API in the SharedPreferences file
 * named after the package plus "_preferences". Index 0 answers the stored value for a key. Any
 * other index stores the JSON value under the key, and the value's Java type picks the editor
 * method. A missing key argument, or a value of any other type, ends in error code 1.
 */
package preferencesapi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * preferences API実装: values kept in the app's default SharedPreferences. index 0 is getValue and
 * 1 is setValue, as registered in Preferences.
 */
public final class PreferencesMethod implements ApiExecutor.ObjectArgsMethod {
	public PreferencesMethod(Preferences preferences, int index) {
		this.preferences = preferences;
		this.index = index;
	}
	@Override
	public final void invokeWithArgs(String callbackId, JSONObject params) {
		Context context = preferences.context;
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		try {
			String key = JSONUtilities.getString("key", params).get();
			switch (index) {
			case 0:
				// A key never set answers null.
				preferences.fireEvent(callbackId, sp.getAll().get(key));
				break;
			case 1:
			default: {
				Object value = params.opt("value");
				SharedPreferences.Editor editor = sp.edit();
				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer || value instanceof Long) {
					editor.putLong(key, ((Number) value).longValue());
				} else if (value instanceof Number) {
					editor.putFloat(key, ((Number) value).floatValue());
				} else {
					preferences.reportError(1, callbackId);
					return;
				}
				// apply writes to disk in the background, but the same SharedPreferences object
				// already holds the new value for a later getValue.
				editor.apply();
				preferences.fireEvent(callbackId);
				break;
			}
			}
		} catch (JSONException | NoSuchElementException e) {
			preferences.reportError(1, callbackId);
		}
	}
	public final Preferences preferences;
	public final int index;
}
