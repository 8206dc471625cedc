/*
 * Turns a broadcast carrying a Firebase message bundle into a plain map. It stores that map as
 * JSON in the messaging plugin's LevelDB and passes it to every registered message listener. The
 * plugin is fetched through PluginManager, which creates and attaches it on first use; if no
 * plugin is available, the broadcast is dropped. Each message gets a new random reference id,
 * which serves as the database key and as the id given to listeners in place of the Firebase
 * message id.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

public class MessagingReceiver
extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Wraps the intent extras so that the getters below read the Firebase fields from the
        // broadcast bundle.
        RemoteMessage payload = new RemoteMessage(intent.getExtras());

        // getPlugin may create and attach the plugin here, which opens its database. The
        // instanceof test also turns a null result into a null plugin.
        IPluginBase pluginInstance = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin plugin =
                (pluginInstance instanceof FirebaseMessagingPlugin)
                        ? (FirebaseMessagingPlugin) pluginInstance
                        : null;
        if (plugin == null) {
            return;
        }

        // Optional string fields are added only when present, so the stored JSON and the listeners
        // see missing keys rather than null values. Numeric fields are always added.
        HashMap<String, Object> message = new HashMap<>();

        String senderId = payload.getSenderId();
        if (senderId != null) {
            message.put("senderId", senderId);
        }

        String from = payload.getFrom();
        if (from != null) {
            message.put("from", from);
        }

        String to = payload.getTo();
        if (to != null) {
            message.put("to", to);
        }

        // Added without a check because RemoteMessage returns a map that is empty when the message
        // has no data keys.
        message.put("data", payload.getData());

        String collapseKey = payload.getCollapseKey();
        if (collapseKey != null) {
            message.put("collapseKey", collapseKey);
        }

        String messageId = payload.getMessageId();
        if (messageId != null) {
            message.put("messageId", messageId);
        }

        String messageType = payload.getMessageType();
        if (messageType != null) {
            message.put("messageType", messageType);
        }

        // Firebase reports the sent time in epoch milliseconds.
        long sentTime = payload.getSentTime();
        message.put("sentTime", sentTime);

        int ttl = payload.getTtl();
        message.put("ttl", ttl);

        // Both priorities are kept: originalPriority is what the sender requested, and priority is
        // what was actually delivered, which can be lower.
        int originalPriority = payload.getOriginalPriority();
        message.put("originalPriority", originalPriority);

        int deliveredPriority = payload.getPriority();
        message.put("priority", deliveredPriority);

        // The notification part exists only when the bundle carries notification keys.
        RemoteMessage.Notification notificationPayload = payload.getNotification();
        if (notificationPayload != null) {
            // Built like the outer map: strings and URIs only when present, URIs converted to
            // strings, and booleans always.
            HashMap<String, Object> notification = new HashMap<>();

            String title = notificationPayload.getTitle();
            if (title != null) {
                notification.put("title", title);
            }

            String titleLocalizationKey = notificationPayload.getTitleLocalizationKey();
            if (titleLocalizationKey != null) {
                notification.put("titleLocalizationKey", titleLocalizationKey);
            }

            // Array values go in as Java arrays; how they look in the stored text depends on
            // JSONUtilities.toJsonString.
            String[] titleLocalizationArgs = notificationPayload.getTitleLocalizationArgs();
            if (titleLocalizationArgs != null) {
                notification.put("titleLocalizationArgs", titleLocalizationArgs);
            }

            String body = notificationPayload.getBody();
            if (body != null) {
                notification.put("body", body);
            }

            String bodyLocalizationKey = notificationPayload.getBodyLocalizationKey();
            if (bodyLocalizationKey != null) {
                notification.put("bodyLocalizationKey", bodyLocalizationKey);
            }

            String[] bodyLocalizationArgs = notificationPayload.getBodyLocalizationArgs();
            if (bodyLocalizationArgs != null) {
                notification.put("bodyLocalizationArgs", bodyLocalizationArgs);
            }

            String icon = notificationPayload.getIcon();
            if (icon != null) {
                notification.put("icon", icon);
            }

            Uri imageUrl = notificationPayload.getImageUrl();
            if (imageUrl != null) {
                notification.put("imageUrl", imageUrl.toString());
            }

            String sound = notificationPayload.getSound();
            if (sound != null) {
                notification.put("sound", sound);
            }

            String tag = notificationPayload.getTag();
            if (tag != null) {
                notification.put("tag", tag);
            }

            String color = notificationPayload.getColor();
            if (color != null) {
                notification.put("color", color);
            }

            String clickAction = notificationPayload.getClickAction();
            if (clickAction != null) {
                notification.put("clickAction", clickAction);
            }

            String channelId = notificationPayload.getChannelId();
            if (channelId != null) {
                notification.put("channelId", channelId);
            }

            Uri link = notificationPayload.getLink();
            if (link != null) {
                notification.put("link", link.toString());
            }

            String ticker = notificationPayload.getTicker();
            if (ticker != null) {
                notification.put("ticker", ticker);
            }

            // A boolean has no absent state, so each of these is always written.
            boolean sticky = notificationPayload.getSticky();
            notification.put("sticky", sticky);

            boolean localOnly = notificationPayload.getLocalOnly();
            notification.put("localOnly", localOnly);

            boolean defaultSound = notificationPayload.getDefaultSound();
            notification.put("defaultSound", defaultSound);

            boolean defaultVibrateSettings = notificationPayload.getDefaultVibrateSettings();
            notification.put("defaultVibrateSettings", defaultVibrateSettings);

            boolean defaultLightSettings = notificationPayload.getDefaultLightSettings();
            notification.put("defaultLightSettings", defaultLightSettings);

            // These boxed getters return null when the key is absent, so absent values are skipped
            // like the strings.
            Integer notificationPriority = notificationPayload.getNotificationPriority();
            if (notificationPriority != null) {
                notification.put("notificationPriority", notificationPriority);
            }

            Integer visibility = notificationPayload.getVisibility();
            if (visibility != null) {
                notification.put("visibility", visibility);
            }

            Integer notificationCount = notificationPayload.getNotificationCount();
            if (notificationCount != null) {
                notification.put("notificationCount", notificationCount);
            }

            Long eventTime = notificationPayload.getEventTime();
            if (eventTime != null) {
                notification.put("eventTime", eventTime);
            }

            int[] lightSettings = notificationPayload.getLightSettings();
            if (lightSettings != null) {
                notification.put("lightSettings", lightSettings);
            }

            long[] vibrateTimings = notificationPayload.getVibrateTimings();
            if (vibrateTimings != null) {
                notification.put("vibrateTimings", vibrateTimings);
            }

            message.put("notification", notification);
        }

        // Gives 32 lowercase hex characters: the 36-character UUID string with its 4 dashes
        // removed. A new id is drawn for every broadcast, so a redelivered message is stored under
        // a new key.
        String refId = UUID.randomUUID().toString().replace("-", "").toLowerCase();

        // Skipped when the plugin has been detached and its database is null. Listeners are still
        // notified, but nothing is stored for that message.
        synchronized (plugin.lock) {
            if (plugin.database != null) {
                // Stores the JSON text under refId, the same id the listeners receive.
                plugin.database.put(refId, JSONUtilities.toJsonString(message));
            }
        }

        // Listeners run on the thread calling onReceive while this lock is held, so another thread
        // adding or removing a listener waits until the loop ends.
        synchronized (plugin.messageListeners) {
            // Holding the list's lock stops concurrent changes while iterating.
            for (FirebaseMessagingPlugin.OnMessageReceivedListener listener : plugin.messageListeners) {
                listener.onMessageReceived(refId, message);
            }
        }
    }
}
