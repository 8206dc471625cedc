/*
 * Firebase messaging service that forwards new tokens and deleted-message events to the listeners
 * registered on the messaging plugin. onMessageReceived has an empty body, so message listeners
 * are notified only through MessagingReceiver. Each callback fetches the plugin through
 * PluginManager and returns quietly if no plugin is available.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

public class MessagingService
extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public final void onNewToken(String token) {
        // getPlugin can create and attach the plugin, so a token refresh opens its database even
        // if nothing has requested the plugin yet.
        IPluginBase pluginInstance = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin plugin =
                (pluginInstance instanceof FirebaseMessagingPlugin)
                        ? (FirebaseMessagingPlugin) pluginInstance
                        : null;
        if (plugin == null) {
            return;
        }

        // Null entries in the list are skipped. The list's lock is held while iterating, as
        // synchronizedList requires.
        synchronized (plugin.newTokenListeners) {
            for (FirebaseMessagingPlugin.OnNewTokenListener listener : plugin.newTokenListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onNewToken(token);
            }
        }
    }

    @Override
    public final void onDeletedMessages() {
        IPluginBase pluginInstance = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin plugin =
                (pluginInstance instanceof FirebaseMessagingPlugin)
                        ? (FirebaseMessagingPlugin) pluginInstance
                        : null;
        if (plugin == null) {
            return;
        }

        // Same pattern as onNewToken, this time over the deleted-messages listeners.
        synchronized (plugin.deletedMessagesListeners) {
            for (FirebaseMessagingPlugin.OnDeletedMessagesListener listener : plugin.deletedMessagesListeners) {
                if (listener == null) {
                    continue;
                }
                listener.onMessagesDeleted();
            }
        }
    }
}
