/*
 * Registers and removes the exact alarms behind local notifications. schedule moves a passed fire
 * date of a repeating alert to its next occurrence and sets a wake-up alarm then; cancel removes
 * it. Both build the same broadcast PendingIntent to LocalNotificationReceiver, keyed by the alert
 * id's hash, which is how the alarm manager matches them. ScheduleInfo carries one stored schedule
 * and RepeatInterval maps stored interval labels to periods.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import androidx.core.app.AlarmManagerCompat;

final class LocalNotificationScheduler {
    public static void schedule(@NonNull Context context, @NonNull String alertId, long fireDate, @NonNull RepeatInterval repeatInterval) {
        long now = System.currentTimeMillis();
        long scheduled = fireDate;
        // A NONE schedule and any schedule still in the future keep fireDate as given.
        if (RepeatInterval.NONE != repeatInterval) {
            if (now >= scheduled) {
                // MONTH has periodMillis 0, so it takes its own calendar path; the modulo branch
                // below is reached only with a nonzero period.
                if (RepeatInterval.MONTH == repeatInterval) {
                    Calendar original = Calendar.getInstance();
                    original.setTimeInMillis(scheduled);

                    Calendar next = Calendar.getInstance();
                    next.setTimeInMillis(now);

                    // Keeps the year and month of now and copies the original day, hour, minute,
                    // second and millisecond; with an original of the 15th at 09:00, now on the
                    // 10th gives the 15th of this month, still ahead, while now on the 20th gives
                    // a past time and the month is bumped below.
                    next.set(Calendar.DAY_OF_MONTH, original.get(Calendar.DAY_OF_MONTH));
                    next.set(Calendar.HOUR_OF_DAY, original.get(Calendar.HOUR_OF_DAY));
                    next.set(Calendar.MINUTE, original.get(Calendar.MINUTE));
                    next.set(Calendar.SECOND, original.get(Calendar.SECOND));
                    next.set(Calendar.MILLISECOND, original.get(Calendar.MILLISECOND));
                    scheduled = next.getTime().getTime();

                    if (scheduled < now) {
                        int month = next.get(Calendar.MONTH);
                        int year = next.get(Calendar.YEAR);
                        // The month is advanced by hand, with December wrapping to January of the
                        // next year.
                        if (++month > Calendar.DECEMBER) {
                            year++;
                            month = Calendar.JANUARY;
                        }

                        next.set(Calendar.MONTH, month);
                        next.set(Calendar.YEAR, year);
                        scheduled = next.getTime().getTime();
                    }
                } else {
                    // Adds the time left until the next period boundary counted from fireDate;
                    // with fireDate 10:00, HOUR and now 12:30, passed is 2.5 h, the remainder 0.5
                    // h and scheduled 13:00, and at exactly 12:00 the remainder is 0, so the alarm
                    // is set a full period later at 13:00.
                    long passed = now - scheduled;
                    long period = repeatInterval.periodMillis;
                    scheduled = now + (period - passed % period);
                }
            }
        }

        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        if (systemService instanceof AlarmManager) {
            AlarmManager alarmManager = (AlarmManager) systemService;
            // From API 31 on, the alarm is set only when exact alarms are allowed; otherwise
            // schedule returns without setting or reporting anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                PendingIntent pendingIntent = createPendingIntent(context, alertId);
                // RTC_WAKEUP with setExactAndAllowWhileIdle wakes the device at wall-clock time
                // scheduled, even in Doze; a time already past, as for an overdue NONE schedule,
                // fires right away.
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, scheduled, pendingIntent);
            }
        }
    }

    public LocalNotificationScheduler() {}

    /**
     * Cancels both the alarm and the PendingIntent itself; it matches because createPendingIntent
     * builds an equal intent with the same request code that schedule used.
     */
    public static void cancel(@NonNull Context context, @NonNull String alertId) {
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        if (systemService instanceof AlarmManager) {
            AlarmManager alarmManager = (AlarmManager) systemService;
            PendingIntent pendingIntent = createPendingIntent(context, alertId);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    @NonNull
    public static PendingIntent createPendingIntent(@NonNull Context context, @NonNull String alertId) {
        // ローカル通知用イベントIntent取得
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // マッチ用スケジュールID
        intent.putExtra("alert_id", alertId);

        // With flags 0, getBroadcast reuses a matching existing PendingIntent or creates one;
        // FLAG_IMMUTABLE is added on API 31 and later, where a mutability flag is required.
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // イベントIntent 生成
        // requestCode にマッチ用スケジュールIDを設定
        return PendingIntent.getBroadcast(context, alertId.hashCode(), intent, flags);
    }

    /**
     * Immutable snapshot of one stored schedule as loaded by LocalNotificationDatabase.
     */
    public static class ScheduleInfo {
        @Nullable
        public final String title;
        @Nullable
        public final String subtitle;
        @NonNull
        public final String body;
        @Nullable
        public final Uri uri;
        public final long fireDate;
        @NonNull
        public final RepeatInterval repeatInterval;
        @NonNull
        public final String channelId;

        public ScheduleInfo(
            @Nullable String title,
            @Nullable String subtitle,
            @NonNull String body,
            @Nullable Uri uri,
            long fireDate,
            @NonNull RepeatInterval repeatInterval,
            @NonNull String channelId
        ) {
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
            this.uri = uri;
            this.fireDate = fireDate;
            this.repeatInterval = repeatInterval;
            this.channelId = channelId;
        }
    }

    /**
     * label is the stored text; periodMillis is the fixed step for MINUTE through WEEK, and 0 for
     * NONE and MONTH, which schedule handles separately.
     */
    public enum RepeatInterval {
        NONE("none", 0L),
        MINUTE("minute", 1000L * 60),
        HOUR("HOUR", 1000L * 60 * 60),
        DAY("day", 1000L * 60 * 60 * 24),
        WEEK("week", 1000L * 60 * 60 * 24 * 7),
        MONTH("month", 0L);

        @NonNull
        public final String label;
        public final long periodMillis;

        RepeatInterval(String label, long periodMillis) {
            this.label = label;
            this.periodMillis = periodMillis;
        }

        /**
         * Matching is exact and case-sensitive, so HOUR is matched only by the uppercase label it
         * stores itself; any other text throws IllegalArgumentException.
         */
        @NonNull
        public static RepeatInterval fromLabel(@NonNull String label) {
            switch(label) {
                case "none":
                    return NONE;

                case "minute":
                    return MINUTE;

                case "HOUR":
                    return HOUR;

                case "day":
                    return DAY;

                case "week":
                    return WEEK;

                case "month":
                    return MONTH;

                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
