/*
 * Android P variant of the channel handling; it changes only one thing, which is that configured
 * group descriptions are applied.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannelGroup;

class BaseNotification28
extends BaseNotification26 {
    public BaseNotification28() {
    }

    @Override
    public final void applyGroupDescription(NotificationChannelGroup group, String description) {
        group.setDescription(description);
    }
}
