/*
 * Carries out each device API call, with the index set by Device's constructor picking the branch.
 * No-argument calls go to invokeWithName: 0 display info, 2 get brightness, 4 or other reset
 * brightness. Object-argument calls go to invokeWithArgs: 1 keep screen on, 3 set brightness, 5
 * beep, 6 vibrate, 7 or other orientation. Window changes are wrapped in a DeviceTask or
 * WindowFlagSetter and posted to the UI thread, and DeviceTask answers the caller once it has
 * applied them. Other branches answer directly with fireEvent or reportError.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.WindowFlagSetter;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.IVibratorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * device API実装
 *
 */
public final class DeviceMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
	public DeviceMethod(Device device, int index) {
		this.device = device;
		this.index = index;
	}
	@SuppressWarnings("deprecation")
	@Override
	public final void invokeWithName(String callbackId) {
		switch (index) {
		case 0:
			{
				HashMap<String, Object> result = new HashMap<String, Object>();
				Activity activity = (Activity) device.context;
				WindowManager wm = activity.getWindowManager();
				DisplayMetrics metrics = new DisplayMetrics();
				Display display = wm.getDefaultDisplay();
				String orientation = "";
				// Rotations of 180 and 270 report the same names as 0 and 90, so the value gives
				// only the axis, not which way is up.
				switch (display.getRotation()) {
				case Surface.ROTATION_0:
					orientation = "portrait";
					break;
				case Surface.ROTATION_90:
					orientation = "landscape";
					break;
				case Surface.ROTATION_180:
					orientation = "portrait";
					break;
				case Surface.ROTATION_270:
					orientation = "landscape";
					break;
				default:
					orientation = "unspecified";
					break;
				}
				result.put("orientation", orientation);
				display.getMetrics(metrics);
				result.put("width", metrics.widthPixels);
				result.put("height", metrics.heightPixels);
				// density carries scaledDensity, which also includes the user's font scale, not
				// just the raw pixel density.
				result.put("density", metrics.scaledDensity);
				// The supported list is always portrait and landscape, whatever the device.
				ArrayList<String> supportList = new ArrayList<String>();
				supportList.add("portrait");
				supportList.add("landscape");
				result.put("preferredOrientation", supportList);
				device.fireEvent(callbackId, result);
			}
			break;
		case 2:
			{
				Window window = ((Activity)device.context).getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				final float level = params.screenBrightness;
				// A negative screenBrightness means no override is set (BRIGHTNESS_OVERRIDE_NONE
				// is -1), so error 3 is reported. Otherwise the 0 to 1 range is scaled to 0 to
				// 100; for example, 0.456 becomes 46.
				if (0.0f <= level) {
					device.fireEvent(callbackId, Math.round(level * 100.0f));
				} else {
					device.reportError(3, callbackId);
				}
			}
			break;
		case 4:
		default:
			{
				Activity activity = (Activity) device.context;
				Window window = activity.getWindow();
				WindowManager.LayoutParams params = window.getAttributes();
				params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				// The 1 passed as the result is what the caller receives after the reset.
				activity.runOnUiThread(new DeviceTask(device, window, params, callbackId, 1));
			}
			break;
		}
	}

	@Override
	public final void invokeWithArgs(String callbackId, JSONObject params) {
		switch (index) {
		case 1:
			{
				try {
					boolean on = params.getBoolean("on");
					Activity activity = (Activity) device.context;
					activity.runOnUiThread(new WindowFlagSetter(activity, on, 1));
				} catch (JSONException e) {
					// 成功応答させる
				}
				// This answer is sent without waiting for the posted WindowFlagSetter, so success
				// does not show that the flag was already applied.
				device.fireEvent(callbackId);
			}
			break;
		case 3:
			{
				try {
					final int rawValue = params.getInt("level");
					final int min = 1;
					final int max = 100;
					// Clamps the level to 1 to 100; for example, 150 becomes 100 (brightness 1.0)
					// and -5 becomes 1 (brightness 0.01).
					final int value = Math.min(Math.max(rawValue, min), max);
					Activity activity = (Activity) device.context;
					Window window = activity.getWindow();
					WindowManager.LayoutParams attr = window.getAttributes();
					attr.screenBrightness = (float)value / (float)max;
					// The caller gets back the clamped value, not the raw one.
					activity.runOnUiThread(new DeviceTask(device, window, attr, callbackId, value));
				} catch (JSONException e) {
					device.reportError(1, callbackId);
				}
			}
			break;
		case 5:
			{
				// Any running beep is cancelled first, so only one BeeperTask plays at a time.
				if (device.beeper != null) {
					device.beeper.cancel(true);
					device.beeper = null;
				}
				try {
					int times = params.getInt("times");
					// A times value of zero or less still beeps once.
					if (times < 1) {
						times = 1;
					}
					Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					final Ringtone beep = RingtoneManager.getRingtone(device.context.getApplicationContext(),  alert);
					device.beeper = new Device.BeeperTask(beep, times);
					device.beeper.execute();
				} catch (JSONException e) {
					// 成功応答させる
				}
				// This answers at once while the task keeps playing in the background.
				device.fireEvent(callbackId);
			}
			break;
		case 6:
			{
				long duration = 0;
				long[] pattern = null;
				try {
					Object value = params.get("milliseconds");
					// A single number is used as the duration, and a JSON integer may arrive as
					// Integer or Long depending on its size. A fractional number falls to the
					// final else branch and reports error 1.
					if (value instanceof Integer) {
						duration = (Integer) value;
					} else if (value instanceof Long) {
						duration = (long)value;
					} else if (value instanceof JSONArray) {
						JSONArray rawList = (JSONArray)value;
						final int length = rawList.length();
						long offs = 0;
						// vibPattern is a leading 0 followed by each list value; for example,
						// [200, 100, 300] becomes {0, 200, 100, 300}. An empty array leaves
						// pattern as {0}, which is still passed to vibratePattern.
						long[] vibPattern = new long[length + 1];
						vibPattern[0] = 0;
						pattern = vibPattern;
						for (int i = 0; i < length; ++i) {
							offs = rawList.getLong(i);
							if (offs <= 0) {
								// 不正な値があればパターンを使わず既定の長さで振動する
								pattern = null;
								break;
							}
							vibPattern[i + 1] = offs;
						}
						// This 1000 takes effect only when a non-positive entry cleared pattern;
						// otherwise vibratePattern is used and duration is ignored.
						duration = 1000;
					} else {
						device.reportError(1, callbackId);
						return;
					}
				} catch (JSONException e) {
					device.reportError(1, callbackId);
					return;
				}
				PluginManager pm = PluginManager.getInstance();
				IPluginBase plugin = pm.getPlugin("vibrator");
				// When no plugin is registered as vibrator, or the plugin is not an
				// IVibratorPlugin, error 5 is reported.
				if (plugin instanceof IVibratorPlugin) {
					IVibratorPlugin vibrator = (IVibratorPlugin) plugin;
					if (pattern == null) {
						vibrator.vibrate(duration);
					} else {
						vibrator.vibratePattern(pattern);
					}
					device.fireEvent(callbackId);
				} else {
					device.reportError(5, callbackId);
				}
			}
			break;
		case 7:
		default:
			{
				final String orientation;
				try {
					orientation = JSONUtilities.getString("orientation", params).get();
				} catch (JSONException e) {
					device.reportError(1, callbackId);
					// break leaves the outer switch after reporting, which here has the same
					// effect as return.
					break;
				} catch (NoSuchElementException e) {
					device.reportError(1, callbackId);
					break;
				}
				final int requestedOrientation;
				switch (orientation) {
				case "portrait":
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
					break;
				case "landscape":
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
					break;
				case "unspecified":
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
					break;
				// Only the three exact lowercase names are accepted; any other string reports
				// error 1.
				default:
					device.reportError(1, callbackId);
					return;
				}
				Activity target = (Activity)device.context;
				// The orientation name is sent back to the caller only after the DeviceTask has
				// applied it on the UI thread.
				target.runOnUiThread(new DeviceTask(device, target, requestedOrientation, callbackId, orientation));
				break;
			}
		}
	}

	public final Device device;
	public final int index;
}
