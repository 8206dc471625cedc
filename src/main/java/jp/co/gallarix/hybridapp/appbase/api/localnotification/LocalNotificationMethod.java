/*
 * Runs one local-notification API call, chosen by the mode fixed at construction, and answers
 * through the shared LocalNotification's fireEvent, respond or reportError with the given callback
 * id. Calls without arguments check or request the exact-alarm permission, or cancel every stored
 * alert and delete its database. Calls with a JSON argument object schedule an alert, cancel one
 * alert, or echo a badge number. Scheduling first writes a row to the "Schedule" table, and hands
 * the alert to LocalNotificationScheduler only after the insert returned a row id, so an alarm is
 * scheduled only for a stored row.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {

    /**
     * mode selects the branch in both invoke methods: 0, 1 and 4 in invokeWithName, 2 and 3 in
     * invokeWithArgs; any other value falls to the default branches.
     */
    public LocalNotificationMethod(LocalNotification notification, int mode) {
        this.mode = mode;
        this.notification = notification;
    }

    @Override
    public final void invokeWithName(String callbackId) {
        // Starts true, so Android versions below 12, which skip the check, report permission as
        // granted.
        boolean canSet = true;
        switch (mode) {
            case 0: {
                Object[] result = new Object[1];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = notification.alarmManager;
                    // A missing AlarmManager counts as not permitted.
                    canSet = (alarmManager != null) && (alarmManager.canScheduleExactAlarms());
                } else {
                    // if Android < 12 , always permitted
                }
                result[0] = canSet;
                // Sends a one-element array holding the boolean, e.g. [false] when exact alarms
                // are blocked.
                notification.fireEvent(callbackId, result);
                break;
            }

            case 1: {
                // if Android < 12 , always permitted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Opens the system screen where the user grants exact-alarm scheduling for
                    // this package, which a "package:<name>" URI identifies.
                    Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    Context context = notification.context;
                    i.setData(Uri.parse("package:" + context.getPackageName()));

                    // The answer is sent later by AlarmSettingsResultCallback when the settings
                    // screen returns, not in this method.
                    AlarmSettingsResultCallback callback = new AlarmSettingsResultCallback(notification, callbackId);
                    // The launch runs on the UI thread, which requires notification.context to be
                    // an Activity here.
                    ApiRunnable runner = new ApiRunnable(notification, i, callback, 1);
                    ((Activity) context).runOnUiThread(runner);
                } else {
                    // always permitted
                    notification.fireEvent(callbackId, true);
                }
                break;
            }

            case 4: {
                Context context = notification.context;
                Object alarmService = context.getSystemService(Context.ALARM_SERVICE);
                // When the alarm service is unavailable, nothing is cancelled or deleted, but the
                // caller still gets a plain success event.
                if (alarmService instanceof AlarmManager) {
                    LocalNotificationDatabase db = new LocalNotificationDatabase(context);
                    // The ids are read before the database file is deleted, since afterwards there
                    // is nothing left to list; a null list skips cancelling.
                    String[] alertIds = db.listAlertIds();
                    if (alertIds != null) {
                        for (String id : alertIds) {
                            LocalNotificationScheduler.cancel(context, id);
                        }
                    }
                    // Deleting the whole file, rather than single rows, removes every stored
                    // schedule at once.
                    File filePath = context.getDatabasePath("api_local_notification.db");
                    if (null != filePath)  {
                        SQLiteDatabase.deleteDatabase(filePath);
                    }
                }
                // Fires with no result in every case, even when nothing was removed.
                notification.fireEvent(callbackId);
                break;
            }

            default: {
                // Unknown modes answer 0.
                notification.fireEvent(callbackId, 0);
            }
        }
    }

    @Override
    public final void invokeWithArgs(final String callbackId, final JSONObject args) {
        int badge;
        String alertTitle;
        String alertSubTitle;
        String alertBody;
        String alertAction;
        String uriString;
        long fireDate;
        String repeat;
        String channelId;

        String alertId = null;
        LocalNotificationScheduler.RepeatInterval interval;
        // Taken once, so the default fireDate and the past-date check compare against the same
        // instant.
        long now = System.currentTimeMillis();
        boolean canSet = true;

        switch (mode) {
            case 2: {
                try {
                    // Without an alertId, a random UUID is used, lowercased and with its hyphens
                    // removed, giving 32 hexadecimal characters; on success this id is returned to
                    // the caller, which needs it to cancel the alert later.
                    alertId = JSONUtilities.optString(args, "alertId", UUID.randomUUID().toString().replace("-", "").toLowerCase()).get();
                    alertTitle = JSONUtilities.optString(args, "alertTitle", null).orNull();
                    alertSubTitle = JSONUtilities.optString(args, "alertSubTitle", null).orNull();
                    // alertBody and channelId are read with getString and have no default; any
                    // JSONException or NoSuchElementException from these reads reports error 1.
                    alertBody = JSONUtilities.getString("alertBody", args).get();
                    alertAction = JSONUtilities.optString(args, "alertAction", null).orNull();
                    uriString = JSONUtilities.optString(args, "uri", null).orNull();
                    // Defaults to now, which passes the check below, so omitting fireDate
                    // schedules the alert for the current moment.
                    fireDate = JSONUtilities.optionalLong(args, "fireDate", now).get();
                    badge = JSONUtilities.optInt(args, "badge", 0).get();
                    repeat = JSONUtilities.optString(args, "repeatInterval", null).orNull();
                    channelId = JSONUtilities.getString("channelId", args).get();
                } catch (JSONException e) {
                    notification.reportError(1, callbackId);
                    break;
                } catch (NoSuchElementException e) {
                    notification.reportError(1, callbackId);
                    break;
                }

                // A date before the call started, e.g. now minus 1000 ms, is rejected with error
                // 1.
                if (fireDate < now) {
                    notification.reportError(1, callbackId);
                    break;
                }

                // A missing repeatInterval means a one-shot alert; any other value must exactly
                // match one of the five lowercase words.
                if (repeat == null) {
                    interval = LocalNotificationScheduler.RepeatInterval.NONE;
                } else {
                    switch (repeat) {
                        case "minute": {
                            interval = LocalNotificationScheduler.RepeatInterval.MINUTE;
                            break;
                        }
                        case "hour": {
                            interval = LocalNotificationScheduler.RepeatInterval.HOUR;
                            break;
                        }
                        case "day": {
                            interval = LocalNotificationScheduler.RepeatInterval.DAY;
                            break;
                        }
                        case "week": {
                            interval = LocalNotificationScheduler.RepeatInterval.WEEK;
                            break;
                        }
                        case "month": {
                            interval = LocalNotificationScheduler.RepeatInterval.MONTH;
                            break;
                        }
                        default: {
                            notification.reportError(1, callbackId);
                            // Returns instead of breaking, with the same effect: nothing is stored
                            // or scheduled.
                            return;
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = notification.alarmManager;
                    canSet = (alarmManager != null) && (alarmManager.canScheduleExactAlarms());
                } else {
                    // if Android < 12 , always true
                }
                // Without exact-alarm permission, nothing is stored and error 1000 is reported.
                if (canSet) {
                    Uri uri;
                    if (uriString == null)  {
                        uri = null;
                    } else {
                        uri = Uri.parse(uriString);
                    }
                    Context context = notification.context;
                    LocalNotificationDatabase db = new LocalNotificationDatabase(context);
                    long inserted = -1;
                    long timestamp = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    values.put("alert_id", alertId);
                    // Optional columns are put only when a value is present, so absent values are
                    // not written.
                    if (alertTitle != null) values.put("alert_title", alertTitle);
                    if (alertSubTitle != null) values.put("alert_subtitle", alertSubTitle);
                    values.put("alert_body", alertBody);
                    if (alertAction != null) values.put("alert_action", alertAction);
                    if (uri != null) values.put("uri", uri.toString());
                    values.put("fire_date", fireDate);
                    values.put("badge", badge);
                    // Stores the interval's label, not the enum itself.
                    values.put("interval", interval.label);
                    values.put("channel_id", channelId);
                    // A new row gets the same timestamp for created and updated.
                    values.put("created", timestamp);
                    values.put("updated", timestamp);
                    {
                        SQLiteDatabase writableDb = db.helper.getWritableDatabase();
                        // The single insert runs in its own transaction; the finally block ends
                        // the transaction and closes the database whether or not the insert
                        // succeeds.
                        writableDb.beginTransaction();
                        try {
                            // insert returns the new row id, or -1 on failure; an SQLiteException
                            // thrown here also leaves inserted at -1.
                            inserted = writableDb.insert("Schedule",
                                    null, values);
                            writableDb.setTransactionSuccessful();
                        } catch (SQLiteException ignored) {
                        } finally {
                            writableDb.endTransaction();
                            writableDb.close();
                        }
                    }
                    // Scheduling only follows a stored row: a row id of 5 schedules the alarm and
                    // answers with alertId, while -1 schedules nothing and answers with a null
                    // response.
                    if (0L < inserted) {
                        LocalNotificationScheduler.schedule(context, alertId, fireDate, interval);
                    }
                    if (0L < inserted) {
                        notification.fireEvent(callbackId, alertId);
                    } else {
                        notification.respond(callbackId, null);
                    }
                } else {
                    notification.reportError(1000, callbackId);
                }
                break;
            }

            case 3: {
                try {
                    alertId = JSONUtilities.getString("alertId", args).get();
                } catch (JSONException e) {
                    notification.reportError(1, callbackId);
                    break;
                } catch (NoSuchElementException ignored) {
                    notification.reportError(1, callbackId);
                    break;
                }

                Context context = notification.context;
                // The alarm is cancelled before the row deletion and regardless of it, so a false
                // result from deleteSchedule reports error 1 even though the alarm was already
                // cancelled.
                LocalNotificationScheduler.cancel(context, alertId);
                LocalNotificationDatabase helper = new LocalNotificationDatabase(context);
                if (helper.deleteSchedule(alertId)) {
                    notification.fireEvent(callbackId);
                } else {
                    notification.reportError(1, callbackId);
                }
                break;
            }

            default: {
                try {
                    // Any other mode echoes the badge argument back, or 0 when it is absent.
                    badge = JSONUtilities.optInt(args, "badge", 0).get();
                } catch (JSONException e) {
                    notification.reportError(1, callbackId);
                    break;
                }
                notification.fireEvent(callbackId, badge);
            }
        }
    }
    public final int mode;
    /**
     * Shared executor that supplies context, alarmManager and the reply methods.
     */
    public final LocalNotification notification;}
