/*
 * Static pass-throughs to the platform Notification builders for setSemanticAction and
 * addPerson(Person). Both methods exist only from Android P on, so callers must check the API
 * level before calling them.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.Notification;
import android.app.Person;

public final class NotificationBuilderHelper {
    public static void setActionSemanticAction(
            Notification.Action.Builder builder,
            int semanticAction) {
        builder.setSemanticAction(semanticAction);
    }

    public static void addPerson(
            Notification.Builder builder,
            Person person) {
        builder.addPerson(person);
    }
}
