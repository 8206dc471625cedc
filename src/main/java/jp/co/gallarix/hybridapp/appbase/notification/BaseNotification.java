/*
 * Chooses one notification implementation per process by API level. Android P and later get
 * BaseNotification28, Android O gets BaseNotification26, and older versions get
 * BaseNotification23. The holder class is initialised on first use, such as the first getInstance
 * call, so the choice is made once and then shared.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class BaseNotification {
    public static BaseNotification getInstance() {
        return InstanceHolder.instance;
    }

    public abstract NotificationCompat.Builder createNotificationBuilder(
            Context context,
            String channelId);

    public abstract void syncChannels(Context context);

    public static final class InstanceHolder {
        public static final BaseNotification instance;

        static {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                instance = new BaseNotification28();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                instance = new BaseNotification26();
            } else {
                instance = new BaseNotification23();
            }
        }
    }
}
