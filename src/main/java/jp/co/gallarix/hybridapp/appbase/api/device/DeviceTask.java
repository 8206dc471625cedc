/*
 * Each constructor fixes the mode and stores its arguments in shared generic fields. target holds
 * the Activity or the Window, value holds the orientation constant or the number to report, and
 * extra holds the orientation name or the LayoutParams. run casts target and extra back according
 * to the mode, so each constructor's pairing of types must stay as it is.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Runs on the UI thread. It applies either a requested orientation (mode 0) or window attributes
 * (mode 1), then answers the caller.
 */
public final class DeviceTask implements Runnable {
	public DeviceTask(Device device, Activity activity, int orientation, String callbackId, String result) {
		this.mode = 0;
		this.device = device;
		this.target = activity;
		this.value = orientation;
		this.callbackId = callbackId;
		this.extra = result;
	}

	public DeviceTask(Device device, Window window, WindowManager.LayoutParams attr, String callbackId, int result) {
		this.mode = 1;
		this.device = device;
		this.target = window;
		this.extra = attr;
		this.callbackId = callbackId;
		this.value = result;
	}

	@Override
	public final void run() {
		// 0: 画面の向きを設定, それ以外: 画面の明るさを設定
		switch (mode) {
		case 0:
			{
				Activity activity = (Activity) target;
				String orientation = (String) extra;
				activity.setRequestedOrientation(value);
				// Mode 0 reports the orientation name, not the numeric ActivityInfo constant
				// applied above.
				device.fireEvent(callbackId, orientation);
			}
			break;
		default:
			{
				Window window = (Window) target;
				WindowManager.LayoutParams attr = (WindowManager.LayoutParams) extra;
				window.setAttributes(attr);
				// Mode 1 reports value as given, for example 75 after setting brightness to 0.75,
				// or 1 after a reset.
				device.fireEvent(callbackId, value);
			}
			break;
		}
	}

	public final Device device;
	public final Object target;
	public final int value;
	public final String callbackId;
	public final int mode;
	public final Object extra;
}
