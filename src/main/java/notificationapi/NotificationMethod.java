/*
 * Serves the notification API's calls for the page, with the index fixed at construction choosing
 * the call. The no-argument path either opens the system notification settings for this package
 * through an ApiRunnable and answers once that screen returns or is cancelled, or answers at once
 * with whether notifications are enabled. The argument path answers whether the plugin's
 * permissions are all held, asking for them first when the bridge lacks any. Each answer or error
 * goes back through the Notification with the caller's callback id.
 */
package notificationapi;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiRunnable;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;

import org.json.JSONObject;

/**
 * notification API実装. index 0 is showNotificationSettings, 1 requestAuthorization and 2
 * getNotificationStatus, as registered in Notification.
 */
public final class NotificationMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
	public NotificationMethod(Notification notification, int index) {
		this.notification = notification;
		this.index = index;
	}
	@Override
	public final void invokeWithName(String callbackId) {
		switch (index) {
		case 0: {
			// The app's notification settings screen; answers once the user comes back from it.
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, notification.context.getPackageName());
			// Both result and cancel answer with no value, so the page only learns that the screen
			// was left; onLaunched sends no reply.
			ApiExecutor.ActivityResultCallback callback = new ApiExecutor.ActivityResultCallback() {
				@Override
				public void onResult(Intent data) {
					notification.fireEvent(callbackId);
				}
				@Override
				public void onCancelled() {
					notification.fireEvent(callbackId);
				}
				@Override
				public void onLaunched() {
				}
			};
			((Activity) notification.context).runOnUiThread(new ApiRunnable(notification, intent, callback, 1));
			break;
		}
		case 2:
		default:
			// Any index other than 0 lands here and answers true or false from
			// NotificationManagerCompat.
			notification.fireEvent(callbackId, NotificationManagerCompat.from(notification.context).areNotificationsEnabled());
			break;
		}
	}
	@Override
	public final void invokeWithArgs(String callbackId, JSONObject params) {
		// requestAuthorization: asks for the notification plugin's permissions, answers whether
		// all of them are granted.
		if (notification.plugin == null) {
			// Without a plugin there is no permission list to ask for, so the call fails with code
			// 1000.
			notification.reportError(1000, callbackId);
			return;
		}
		final String[] permissions = notification.plugin.getPermissions();
		if (notification.hasBridgePermissions(permissions)) {
			notification.fireEvent(callbackId, true);
			return;
		}
		notification.requestPermissions(permissions, (Map<String, Boolean> result) -> {
			boolean granted = true;
			for (String permission : permissions) {
				// A permission missing from the result map counts as denied, because
				// Boolean.TRUE.equals(null) is false; for example two permissions with the result
				// {A: true} answer false.
				granted &= Boolean.TRUE.equals(result.get(permission));
			}
			notification.fireEvent(callbackId, granted);
		});
	}
	public final Notification notification;
	public final int index;
}
