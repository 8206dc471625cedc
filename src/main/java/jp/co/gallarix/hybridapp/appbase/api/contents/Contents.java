/*
 * Handles the updateContents API call. It checks the version, the source file name and the
 * optional entry URL from the JSON params, then hands the file to the hosting BaseActivity to
 * install. Before installing, it reports error 1 for bad arguments or a version that is not newer,
 * and error 1000 for a missing or directory source. A failed install reports 1001.
 */
package jp.co.gallarix.hybridapp.appbase.api.contents;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.ContentsUpdateCallback;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * contents API実装
 *
 */
public final class Contents extends ApiExecutor {

	public static void performUpdate(final Contents contents, final String callbackId, JSONObject params) {
		final int version;
		final String filename;
		final String entry;
		try {
			version = JSONUtilities.requiredInteger("version", params).get();
			filename = JSONUtilities.getString("source", params).get();
			entry = JSONUtilities.optString(params, "loadUrl", null).orNull();
		} catch (JSONException | NoSuchElementException e) {
			contents.reportError(1, callbackId);
			return;
		}

		final ContentsManager cm = ContentsManager.getInstance();
		// Only a strictly newer version passes; for example, current 3 with requested 3 is
		// rejected with error 1.
		if (cm.currentVersion >= version) {
			contents.reportError(1, callbackId);
			return;
		}

		final Context context = contents.context;
		// resolveFile may return null, and that case is handled by the check that follows.
		final File source = cm.resolveFile(context, filename, null);
		if (source == null || !source.exists() || source.isDirectory()) {
			contents.reportError(1000, callbackId);
			return;
		}

		if (entry != null && Uri.parse(entry) == null) {
			contents.reportError(1, callbackId);
			return;
		}

		// The executor's context must be a BaseActivity, or this cast throws ClassCastException.
		final BaseActivity activity = (BaseActivity)context;
		activity.installContents(
				source,
				version,
				entry,
				new ContentsUpdateCallback() {
					// 成功時の応答はここでは行わない
					@Override
					public void onCompleted() {
					}

					@Override
					public void onFailed() {
						contents.reportError(1001, callbackId);
					}
				});
	}

	public Contents(Context context) {
		super(context);

		registerObjectArgsMethod("updateContents", (callbackId, params) -> performUpdate(this, callbackId, params));
	}
}
