/*
 * Exposes local notification operations to the API layer and re-registers stored alarms. The
 * constructor binds each API name to a LocalNotificationMethod carrying its operation number, four
 * through registerNoArgMethod and three through registerObjectArgsMethod, and keeps the system
 * AlarmManager for them. rescheduleAll is static: it reads every stored schedule back from the
 * database and registers its alarm again through LocalNotificationScheduler.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class LocalNotification extends ApiExecutor {
    @Nullable
    public final AlarmManager alarmManager;

    public LocalNotification(@NonNull Context context) {
        super(context);
        Object systemService = this.context.getSystemService(Context.ALARM_SERVICE);
        // alarmManager is null when the alarm service is missing or not an AlarmManager, so users
        // of the field must check it.
        alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;

        registerNoArgMethod(
                "canScheduleExactAlarms",
                new LocalNotificationMethod(this, 0)
        );

        registerNoArgMethod(
                "showAlarmAndReminderSettings",
                new LocalNotificationMethod(this, 1)
        );

        registerObjectArgsMethod(
                "schedule",
                new LocalNotificationMethod(this, 2)
        );

        registerObjectArgsMethod(
                "cancel",
                new LocalNotificationMethod(this, 3)
        );

        registerNoArgMethod(
                "cancelAll",
                new LocalNotificationMethod(this, 4)
        );

        registerNoArgMethod(
                "getBadgeNumber",
                new LocalNotificationMethod(this, 5)
        );

        registerObjectArgsMethod(
                "setBadgeNumber",
                new LocalNotificationMethod(this, 6)
        );
    }

    public static void rescheduleAll(@NonNull BaseApplication application) {
        Context context = application;
        // On API 24 and later, when the application itself runs in device-protected storage, the
        // database is looked up through a device-protected context, the storage area readable
        // before the user unlocks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                application.isDeviceProtectedStorage()) {
            context = application.createDeviceProtectedStorageContext();
        }

        // When the file is absent nothing is done; opening it through the helper would otherwise
        // create an empty database.
        File databaseFile = context.getDatabasePath("api_local_notification.db");
        if (databaseFile != null && databaseFile.exists()) {
            LocalNotificationDatabase database = new LocalNotificationDatabase(context);

            String[] alertIds = database.listAlertIds();
            if (alertIds != null) {
                for (String alertId : alertIds) {
                    LocalNotificationScheduler.ScheduleInfo info = database.loadSchedule(alertId);
                    if (info != null) {
                        // The old alarm for the id is cancelled before scheduling again; schedule
                        // moves a repeating fire date that has passed to its next occurrence,
                        // while a one-off keeps its stored time.
                        LocalNotificationScheduler.cancel(context, alertId);
                        LocalNotificationScheduler.schedule(context, alertId, info.fireDate, info.repeatInterval);
                    }
                }
            }
        }
    }

}
