/*
 * Finishes a picker call that had to wait for media read permissions. It keeps the intent, result
 * callback and callbackId captured when MediaAction made the request. When every requested
 * permission is granted, it launches the picker on the UI thread; otherwise it reports an error.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiRunnable;

public final
class MediaPermissionCallback implements ApiExecutor.RequestPermissionResultCallback
{
	public final Media media;
	public final String[] permissions;
	public final Intent intent;
	public final ApiExecutor.ActivityResultCallback resultCallback;
	public final String callbackId;

	@Override
	public final
	void onResult(final Map<String, Boolean> result)
	{
		final ApiExecutor media = this.media;
		final String[] permissions = this.permissions;
		// A permission missing from the result, as when the dialog is cancelled and the map is
		// empty, counts as not granted.
		boolean allGranted = true;
		// Every requested permission must map to TRUE. For example, with images and video both
		// requested, the result {READ_MEDIA_IMAGES: true} leaves allGranted false.
		for (final String permission: permissions)
		{
			final Boolean isGranted = result.get(permission);
			allGranted = allGranted && Boolean.TRUE.equals(isGranted);
		}

		// The launch is posted to the UI thread through an Activity cast of media.context, just as
		// in MediaAction's direct path.
		if (allGranted)
		{
			final ApiRunnable runnable = new ApiRunnable(media, this.intent, this.resultCallback, 1);
			((Activity) media.context).runOnUiThread(runnable);
		}
		else if (media.hasRuntimePermissions(permissions))
		{
			// A refusal in the result while the runtime already holds the permissions gives error
			// 2, matching MediaAction; any other refusal gives error 1005.
			media.reportError(2, this.callbackId);
		}
		else
		{
			media.reportError(1005, this.callbackId);
		}
	}

	public MediaPermissionCallback(final Media media, final String[] permissions, final Intent intent, final ApiExecutor.ActivityResultCallback resultCallback, final String callbackId)
	{
		this.media = media;
		this.permissions = permissions;
		this.intent = intent;
		this.resultCallback = resultCallback;
		this.callbackId = callbackId;
	}
}
