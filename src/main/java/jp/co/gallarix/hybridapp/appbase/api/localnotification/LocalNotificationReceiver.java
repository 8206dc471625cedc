/*
 * Turns an alarm broadcast for an alert_id into a posted notification and then settles that
 * alert's schedule. The stored ScheduleInfo supplies title, subtitle, body, tap URL and channel,
 * and a tap opens the app's launch activity with the NATIVE_NOTIFICATION_CLICK_ACTION action. A
 * do-while(false) block lets any missing piece skip the posting, while the cleanup after it runs
 * whenever an alert_id is present: the alarm is cancelled, a one-off schedule is deleted and a
 * repeating one is scheduled again.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public final class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Constants
        // alert_id
        final String ALERT_ID = "alert_id";

        // A broadcast without an alert_id extra is ignored entirely;
        // LocalNotificationScheduler.createPendingIntent puts this extra on the alarm intent.
        String alertId = intent.getStringExtra(ALERT_ID);
        if (alertId != null) {
            // The do-while(false) runs once; each break jumps to the cancel-and-reschedule step
            // below, so a missing schedule, launch intent or builder still clears the alarm.
            do {
                LocalNotificationScheduler.ScheduleInfo scheduleInfo = new LocalNotificationDatabase(context).loadSchedule(alertId);
                if (scheduleInfo == null) {
                    break;
                }

                // ActionCode
                final String NATIVE_NOTIFICATION_CLICK_ACTION = "NATIVE_NOTIFICATION_CLICK_ACTION";
                // URL
                final String NATIVE_NOTIFICATION_CLICK_URL = "native_notification_click_url";

                PendingIntent pendingIntent;
                {
                    PackageManager packageManager = context.getPackageManager();

                    // The tap intent targets the app's own launch activity; without one nothing is
                    // posted.
                    Intent baseIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    if (baseIntent == null) {
                        break;
                    }

                    Intent contentIntent = new Intent(NATIVE_NOTIFICATION_CLICK_ACTION);
                    // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the
                    // target instead of stacking another one.
                    contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (scheduleInfo.uri != null) {
                        // The stored Uri travels under native_notification_click_url only when the
                        // schedule has one.
                        contentIntent.putExtra(NATIVE_NOTIFICATION_CLICK_URL, scheduleInfo.uri);
                    }
                    contentIntent.setComponent(baseIntent.getComponent());

                    // API12からFlag追加
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags |= PendingIntent.FLAG_IMMUTABLE;
                    }

                    // The request code is alertId's hash, giving each alert its own PendingIntent,
                    // and FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the
                    // same code.
                    pendingIntent = PendingIntent.getActivity(context, alertId.hashCode(), contentIntent, flags);
                }

                // The builder comes from BaseNotification for the schedule's channel; a null
                // builder skips posting.
                NotificationCompat.Builder builder = BaseNotification.getInstance().createNotificationBuilder(context, scheduleInfo.channelId);
                if (builder == null) {
                    break;
                }

                String title = scheduleInfo.title;
                // Without a stored title the app's label is shown.
                if (title == null) {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo info = context.getApplicationInfo();

                    CharSequence label = info.loadLabel(packageManager);
                    title = label.toString();
                }
                // Set contents
                builder.setContentTitle(title);

                if (scheduleInfo.subtitle != null) {
                    builder.setSubText(scheduleInfo.subtitle);
                }

                Resources resources = context.getResources();
                String ic_notification_key = "ic_notification";
                String mipmap_key = "mipmap";
                String package_name = context.getPackageName();
                int identifier = resources.getIdentifier(ic_notification_key, mipmap_key, package_name);
                // Set contents
                builder.setContentText(scheduleInfo.body);
                builder.setContentIntent(pendingIntent);
                builder.setWhen(System.currentTimeMillis());
                // Without an ic_notification mipmap, getIdentifier returns 0 and no icon is set;
                // the notification then cannot be posted.
                if (identifier != 0) {
                    builder.setSmallIcon(identifier);
                }

                // Auto-cancel removes the notification when it is tapped, and setDefaults(0) below
                // turns off default sound, vibration and lights.
                builder.setAutoCancel(true);

                // Set settings
                builder.setDefaults(0);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The notification id is also alertId's hash, so a repeating alert replaces its
                // previous notification instead of adding another.
                int notifyId = alertId.hashCode();
                Notification notification = builder.build();
                // Call notification
                notificationManager.notify(null, notifyId, notification);

            } while (false);

            // The fired alarm is cancelled first; the schedule is then read again because
            // scheduleInfo exists only inside the block above.
            LocalNotificationScheduler.cancel(context, alertId);

            final LocalNotificationDatabase database = new LocalNotificationDatabase(context);
            final LocalNotificationScheduler.ScheduleInfo info = database.loadSchedule(alertId);
            if (info != null) {
                // A NONE schedule is deleted after firing; any other interval is passed with its
                // original fireDate to schedule, which moves it forward past now, so an hourly
                // alert due at 10:00 and firing at 10:00 is set for 11:00.
                if (LocalNotificationScheduler.RepeatInterval.NONE == info.repeatInterval) {
                    database.deleteSchedule(alertId);
                } else {
                    LocalNotificationScheduler.schedule(context, alertId, info.fireDate, info.repeatInterval);
                }
            }
        }
    }
}
