/*
 * Carries out the two no-argument calls of the application API for the page, with the index fixed
 * at construction choosing which one runs. Activity work goes through runOnUiThread, and each call
 * answers the page through fireEvent with its callback id.
 */
package appactions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.application.Application;

/**
 * application API実装. index 0 is terminate and 1 is openApplicationSettings, as registered in
 * Application.
 */
public final class ApplicationMethod implements ApiExecutor.NoArgMethod {
	public ApplicationMethod(Application application, int index) {
		this.application = application;
		this.index = index;
	}
	@Override
	public final void invokeWithName(String callbackId) {
		final Activity activity = (Activity) application.context;
		switch (index) {
		case 0:
			// The reply is sent before finish is handed to the UI thread, so the page gets its
			// answer before the activity starts finishing.
			application.fireEvent(callbackId);
			activity.runOnUiThread(activity::finish);
			break;
		case 1:
		default:
			// The system "App info" screen of this app.
			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", activity.getPackageName(), null));
			activity.runOnUiThread(() -> activity.startActivity(intent));
			application.fireEvent(callbackId);
			break;
		}
	}
	public final Application application;
	public final int index;
}
