/*
 * Forwards log requests from the API bridge to Android's Log at one level per registered name. The
 * constructor registers six object-argument methods, each a ConsoleMethod whose index maps to a
 * MethodName. That ConsoleMethod calls write, which reads tag and message from the JSON params.
 * When no tag is given, write uses the application's label as the tag, then picks the Log call by
 * level.
 */
package jp.co.gallarix.hybridapp.appbase.api.console;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * console API実装
 *
 */
public class Console extends ApiExecutor {

	public enum MethodName {
		VERBOSE,
		DEBUG,
		INFO,
		WARN,
		ERROR,
		LOG
	}

	/**
	 * A missing message, an unreadable argument or an unresolvable package ends with
	 * respond(callbackId, null) and logs nothing. Only a written log ends with fireEvent.
	 */
	public final void write(MethodName name, String callbackId, JSONObject params) {
		String tag;
		String message;
		try {
			// An absent tag becomes null through orNull, which starts the label lookup below
			// rather than an error.
			tag = JSONUtilities.optString(params, "tag", null).orNull();
			if (tag == null) {
				// タグ未指定時はアプリ名を使う
				Context context = this.context.getApplicationContext();
				PackageManager pm = context.getPackageManager();
				ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
				tag = (String)pm.getApplicationLabel(ai);
			}
			// Unlike tag, message is required: get() on an absent value throws
			// NoSuchElementException, which is caught below.
			message = JSONUtilities.getString("message", params).get();
		} catch (JSONException e) {
			respond(callbackId, null);
			return;
		} catch (NoSuchElementException e) {
			respond(callbackId, null);
			return;
		} catch (PackageManager.NameNotFoundException e) {
			respond(callbackId, null);
			return;
		}
		switch (name) {
			case VERBOSE:
				Log.v(tag, message);
				break;
			case DEBUG:
				Log.d(tag, message);
				break;
			case INFO:
				Log.i(tag, message);
				break;
			case WARN:
				Log.w(tag, message);
				break;
			case ERROR:
				Log.e(tag, message);
				break;
			// LOG writes at verbose level, exactly like VERBOSE.
			case LOG:
				Log.v(tag, message);
				break;
		}
		fireEvent(callbackId);
	}

	public Console(Context context) {
		super(context);

		// Each index here must match the switch in ConsoleMethod: 0 for verbose, in order, up to 5
		// for log.
		registerObjectArgsMethod("verbose", new ConsoleMethod(this, 0));
		registerObjectArgsMethod("debug", new ConsoleMethod(this, 1));
		registerObjectArgsMethod("info", new ConsoleMethod(this, 2));
		registerObjectArgsMethod("warn", new ConsoleMethod(this, 3));
		registerObjectArgsMethod("error", new ConsoleMethod(this, 4));
		registerObjectArgsMethod("log", new ConsoleMethod(this, 5));
	}
}
