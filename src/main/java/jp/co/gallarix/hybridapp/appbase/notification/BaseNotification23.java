/*
 * Builds a NotificationCompat builder for devices without notification channels; channel sync does
 * nothing on these devices.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

class BaseNotification23
extends BaseNotification {
    @Override
    public final NotificationCompat.Builder createNotificationBuilder(
            Context context,
            String channelId) {
        // Stays null when the system returns no notification service, so callers have to handle a
        // null builder.
        NotificationCompat.Builder builder = null;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The compat builder ignores the channel id before Android O but still takes one, so a
            // null id is replaced by a fixed one.
            if (channelId == null) {
                channelId = "miscellaneous";
            }
            builder = new NotificationCompat.Builder(
                    context,
                    channelId);
        }
        return builder;
    }

    public BaseNotification23() {
    }

    /**
     * Nothing to sync here, because notification channels exist only from Android O on.
     */
    @Override
    public final void syncChannels(Context context) {
    }
}
