package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import messaging.MessagePayload;
import messaging.NotificationBundleReader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import collection.StringArrayMap;

/**
 * Turns a messaging broadcast into a map, stores it as JSON and passes it to message listeners.
 */
public class MessagingReceiver
extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        MessagePayload payload = new MessagePayload(intent.getExtras());

        // Nothing happens unless the "firebase_messaging" plugin is registered and has the
        // expected type.
        IPluginBase pluginInstance = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin plugin =
                (pluginInstance instanceof FirebaseMessagingPlugin)
                        ? (FirebaseMessagingPlugin) pluginInstance
                        : null;
        if (plugin == null) {
            return;
        }

        HashMap<String, Object> message = new HashMap<>();

        String senderId = payload.bundle.getString("google.c.sender.id");
        if (senderId != null) {
            message.put("senderId", senderId);
        }

        String from = payload.bundle.getString("from");
        if (from != null) {
            message.put("from", from);
        }

        String to = payload.bundle.getString("google.to");
        if (to != null) {
            message.put("to", to);
        }

        // Without parsed data, every String extra counts as data except keys with the google. or
        // gcm. prefix and from, message_type and collapse_key.
        if (payload.data == null) {
            StringArrayMap data = new StringArrayMap<>();
            BaseBundle bundle = payload.bundle;
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        data.put(key, stringValue);
                    }
                }
            }
            payload.data = data;
        }
        message.put("data", payload.data);

        String collapseKey = payload.bundle.getString("collapse_key");
        if (collapseKey != null) {
            message.put("collapseKey", collapseKey);
        }

        // Falls back to the older "message_id" key when the prefixed one is missing.
        String messageId = payload.bundle.getString("google.message_id");
        if (messageId == null) {
            messageId = payload.bundle.getString("message_id");
        }
        if (messageId != null) {
            message.put("messageId", messageId);
        }

        String messageType = payload.bundle.getString("message_type");
        if (messageType != null) {
            message.put("messageType", messageType);
        }

        // The sent time may come as a Long or text; missing or unparseable values become 0.
        Object sentTimeValue = payload.bundle.get("google.sent_time");
        long sentTime;
        if (sentTimeValue instanceof Long) {
            sentTime = (Long) sentTimeValue;
        } else if (sentTimeValue instanceof String) {
            try {
                sentTime = Long.parseLong((String) sentTimeValue);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Invalid sent time: " + sentTimeValue);
                sentTime = 0L;
            }
        } else {
            sentTime = 0L;
        }
        message.put("sentTime", sentTime);

        // TTL follows the same rule: Integer or numeric text, otherwise 0.
        Object ttlValue = payload.bundle.get("google.ttl");
        int ttl;
        if (ttlValue instanceof Integer) {
            ttl = (Integer) ttlValue;
        } else if (ttlValue instanceof String) {
            try {
                ttl = Integer.parseInt((String) ttlValue);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "Invalid TTL: " + ttlValue);
                ttl = 0;
            }
        } else {
            ttl = 0;
        }
        message.put("ttl", ttl);

        String originalPriorityValue = payload.bundle.getString("google.original_priority");
        if (originalPriorityValue == null) {
            originalPriorityValue = payload.bundle.getString("google.priority");
        }
        // Priority codes: "high" is 1, "normal" is 2, anything else including missing is 0.
        int originalPriority = "high".equals(originalPriorityValue) ? 1 : "normal".equals(originalPriorityValue) ? 2 : 0;
        message.put("originalPriority", originalPriority);

        int delivredPriority;
        String deliveredPriorityValue = payload.bundle.getString("google.delivered_priority");
        // With no delivered priority and a reduced-priority flag of "1", the result is 2 whatever
        // the requested priority.
        if (deliveredPriorityValue == null && "1".equals(payload.bundle.getString("google.priority_reduced"))) {
            // A reduced priority is reported as normal
            delivredPriority = 2;
        } else {
            if (deliveredPriorityValue == null) {
                deliveredPriorityValue = payload.bundle.getString("google.priority");
            }
            delivredPriority = "high".equals(deliveredPriorityValue) ? 1 : "normal".equals(deliveredPriorityValue) ? 2 : 0;
        }
        message.put("priority", delivredPriority);

        if (payload.notification == null) {
            Bundle bundle = payload.bundle;
            // Builds the notification part only when the bundle carries notification keys.
            if (NotificationBundleReader.isNotificationBundle(bundle)) {
                payload.notification = new MessagePayload.NotificationPayload(new NotificationBundleReader(bundle));
            }
        }
        MessagePayload.NotificationPayload notificationPayload = payload.notification;
        if (notificationPayload != null) {
            HashMap<String, Object> notification = new HashMap<>();

            String title = notificationPayload.title;
            if (title != null) {
                notification.put("title", title);
            }

            String titleLocalizationKey = notificationPayload.titleLocalizationKey;
            if (titleLocalizationKey != null) {
                notification.put("titleLocalizationKey", titleLocalizationKey);
            }

            String[] titleLocalizationArgs = notificationPayload.titleLocalizationArgs;
            if (titleLocalizationArgs != null) {
                notification.put("titleLocalizationArgs", titleLocalizationArgs);
            }

            String body = notificationPayload.body;
            if (body != null) {
                notification.put("body", body);
            }

            String bodyLocalizationKey = notificationPayload.bodyLocalizationKey;
            if (bodyLocalizationKey != null) {
                notification.put("bodyLocalizationKey", bodyLocalizationKey);
            }

            String[] bodyLocalizationArgs = notificationPayload.bodyLocalizationArgs;
            if (bodyLocalizationArgs != null) {
                notification.put("bodyLocalizationArgs", bodyLocalizationArgs);
            }

            String icon = notificationPayload.icon;
            if (icon != null) {
                notification.put("icon", icon);
            }

            String imageUrlString = notificationPayload.imageUrl;
            Uri imageUrl = null;
            if (imageUrlString != null) {
                imageUrl = Uri.parse(imageUrlString);
            }
            if (imageUrl != null) {
                notification.put("imageUrl", imageUrl.toString());
            }

            String sound = notificationPayload.sound;
            if (sound != null) {
                notification.put("sound", sound);
            }

            String tag = notificationPayload.tag;
            if (tag != null) {
                notification.put("tag", tag);
            }

            String color = notificationPayload.color;
            if (color != null) {
                notification.put("color", color);
            }

            String clickAction = notificationPayload.clickAction;
            if (clickAction != null) {
                notification.put("clickAction", clickAction);
            }

            String channelId = notificationPayload.channelId;
            if (channelId != null) {
                notification.put("channelId", channelId);
            }

            Uri link = notificationPayload.link;
            if (link != null) {
                notification.put("link", link.toString());
            }

            String ticker = notificationPayload.ticker;
            if (ticker != null) {
                notification.put("ticker", ticker);
            }

            // Boolean flags are always written, unlike the optional fields above which are left
            // out when null.
            boolean sticky = notificationPayload.sticky;
            notification.put("sticky", sticky);

            boolean localOnly = notificationPayload.localOnly;
            notification.put("localOnly", localOnly);

            boolean defaultSound = notificationPayload.defaultSound;
            notification.put("defaultSound", defaultSound);

            boolean defaultVibrateSettings = notificationPayload.defaultVibrateSettings;
            notification.put("defaultVibrateSettings", defaultVibrateSettings);

            boolean defaultLightSettings = notificationPayload.defaultLightSettings;
            notification.put("defaultLightSettings", defaultLightSettings);

            Integer notificationPriority = notificationPayload.notificationPriority;
            if (notificationPriority != null) {
                notification.put("notificationPriority", notificationPriority);
            }

            Integer visibility = notificationPayload.visibility;
            if (visibility != null) {
                notification.put("visibility", visibility);
            }

            Integer notificationCount = notificationPayload.notificationCount;
            if (notificationCount != null) {
                notification.put("notificationCount", notificationCount);
            }

            Long eventTime = notificationPayload.eventTime;
            if (eventTime != null) {
                notification.put("eventTime", eventTime);
            }

            int[] lightSettings = notificationPayload.lightSettings;
            if (lightSettings != null) {
                notification.put("lightSettings", lightSettings);
            }

            long[] vibrateTimings = notificationPayload.vibrateTimings;
            if (vibrateTimings != null) {
                notification.put("vibrateTimings", vibrateTimings);
            }

            message.put("notification", notification);
        }

        // A random UUID with dashes removed, 32 lowercase hex characters, is both the store key
        // and the id passed to listeners.
        String refId = UUID.randomUUID().toString().replace("-", "").toLowerCase();

        // Storing comes before listeners are told, so a listener can read the message by its id.
        synchronized (plugin.lock) {
            if (plugin.database != null) {
                plugin.database.putString(refId, JSONUtilities.toJson(message));
            }
        }

        synchronized (plugin.messageListeners) {
            FirebaseMessagingPlugin.OnMessageReceivedListener listener;
            // The loop calls each listener after next() returns it; holding the list's lock stops
            // concurrent changes while iterating.
            for (Iterator<FirebaseMessagingPlugin.OnMessageReceivedListener> iter = plugin.messageListeners.iterator(); iter.hasNext(); listener.onMessageReceived(refId, message)) {
                listener = iter.next();
            }
        }
    }
}
