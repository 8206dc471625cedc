/*
 * Exposes device functions to the API bridge by registering eight DeviceMethod instances; each
 * one's index selects its action. The executor keeps the currently running BeeperTask in the
 * beeper field. DeviceMethod replaces that task on every beep, and shutdown and onResume cancel
 * it. Both lifecycle hooks also set window brightness back to BRIGHTNESS_OVERRIDE_NONE, posting
 * the attribute change to the UI thread.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.os.AsyncTask;
import android.view.Window;
import android.view.WindowManager;


import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * device API実装
 *
 */
public final class Device extends ApiExecutor {

	/**
	 * Plays the ringtone repeatCount times in the background and polls every sleepInterval
	 * milliseconds until each play ends. Cancelling stops both the outer loop and the inner wait
	 * at their next check.
	 */
	public static class BeeperTask extends AsyncTask<Void, Void, Void> {
		public BeeperTask(Ringtone ringtone, int times) {
			this.ringtone = ringtone;
			repeatCount = times;
		}

		@Override
		public final Void doInBackground(Void... args) {
			for (int i = 0; i < repeatCount && !isCancelled(); ++i) {
				ringtone.play();
				while (ringtone.isPlaying() && !isCancelled()) {
					try {
						Thread.sleep(sleepInterval);
					} catch (InterruptedException e) {
						// そのまま次のループへ
					}
				}
			}
			return null;
		}

		private static final int sleepInterval = 100;	// msec単位

		public final Ringtone ringtone;
		public final int repeatCount;
	}

	/**
	 * Holds at most one beep task at a time; it is null when no beep has started or after a
	 * cancel.
	 */
	public BeeperTask beeper = null;

	public Device(Context context) {
		super(context);

		registerNoArgMethod("getDisplayInfo", new DeviceMethod(this, 0));
		registerObjectArgsMethod("keepScreenOn", new DeviceMethod(this, 1));
		registerNoArgMethod("getScreenBrightnessLevel", new DeviceMethod(this, 2));
		registerObjectArgsMethod("setScreenBrightnessLevel", new DeviceMethod(this, 3));
		registerNoArgMethod("resetScreenBrightnessLevel", new DeviceMethod(this, 4));
		registerObjectArgsMethod("beep", new DeviceMethod(this, 5));
		registerObjectArgsMethod("vibrate", new DeviceMethod(this, 6));
		registerObjectArgsMethod("setScreenOrientation", new DeviceMethod(this, 7));
	}

	@Override
	public final void shutdown() {
		if (beeper != null) {
			beeper.cancel(true);
			beeper = null;
		}
		Activity activity = (Activity) context;
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// setAttributes is posted with runOnUiThread because Android allows window changes only on
		// the UI thread.
		activity.runOnUiThread(() -> window.setAttributes(params));
	}

	@Override
	public final void onResume() {
		if (beeper != null) {
			beeper.cancel(true);
			beeper = null;
		}
		Activity activity = (Activity) context;
		Window window = activity.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		activity.runOnUiThread(() -> window.setAttributes(params));
	}
}
