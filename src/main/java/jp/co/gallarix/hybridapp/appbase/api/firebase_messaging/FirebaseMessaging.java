/*
 * Bridges Firebase Cloud Messaging to the application. Named methods are bound to
 * FirebaseMessagingApi objects told apart by a selector number. The executor also joins the
 * messaging plugin's three listener lists, so new tokens, received messages and deleted-message
 * notices become application events. The plugin is looked up by name each time it is needed; when
 * it is absent, the methods are still registered but no plugin callbacks arrive. shutdown leaves
 * the same three lists the constructor joined.
 */
package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import firebase.messaging.bridge.FirebaseMessagingApi;

/**
 * API for using <a href="https://firebase.google.com/docs/cloud-messaging">Firebase Cloud Messaging</a>.
 * Token and message events reported by the plugin are dispatched to the application.
 */
public class FirebaseMessaging extends ApiExecutor implements
  FirebaseMessagingPlugin.OnNewTokenListener,
  FirebaseMessagingPlugin.OnMessageReceivedListener,
  FirebaseMessagingPlugin.OnDeletedMessagesListener {

// Constructors/Destructor

    public FirebaseMessaging(final Context context) {
        super(context);
        // Selectors are not in registration order: deleteMessage uses 1 and is registered after
        // the message methods. Reusing a number would bind two names to the same selector.
        registerNoArgMethod("getFcmToken", new FirebaseMessagingApi(this, 0));
        registerNoArgMethod("deleteToken", new FirebaseMessagingApi(this, 2));
        registerObjectArgsMethod("setAutoInitEnabled", new FirebaseMessagingApi(this, 3));
        registerNoArgMethod("isAutoInitEnabled", new FirebaseMessagingApi(this, 4));
        registerObjectArgsMethod("setDeliveryMetricsExportToBigQuery", new FirebaseMessagingApi(this, 5));
        registerNoArgMethod("deliveryMetricsExportToBigQueryEnabled", new FirebaseMessagingApi(this, 6));
        registerObjectArgsMethod("subscribeToTopic", new FirebaseMessagingApi(this, 7));
        registerObjectArgsMethod("unsubscribeFromTopic", new FirebaseMessagingApi(this, 8));
        // Message Methods
        registerObjectArgsMethod("send", new FirebaseMessagingApi(this, 9));
        registerNoArgMethod("getMessages", new FirebaseMessagingApi(this, 10));
        registerObjectArgsMethod("deleteMessage", new FirebaseMessagingApi(this, 1));
        // Listeners are attached only when a plugin of the expected type exists; without it, token
        // and message events are never dispatched from this executor.
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (null != plugin) {
            plugin.newTokenListeners.add(this);
            plugin.messageListeners.add(this);
            plugin.deletedMessagesListeners.add(this);
        }
    }

//// API Executor

    @Override
    public final void shutdown() {
        // The plugin is looked up again here, so the removal reaches the lists joined in the
        // constructor only if the same plugin is still registered under that name.
        final FirebaseMessagingPlugin plugin = getPlugin();
        if (null != plugin) {
            plugin.newTokenListeners.remove(this);
            plugin.messageListeners.remove(this);
            plugin.deletedMessagesListeners.remove(this);
        }
    }

// Implementation

    @NonNull
    public static ApiError createError(@Nullable final Exception cause) {
        // Every messaging error uses code 1001; its message is the cause's message, or null when
        // there is no cause.
        return new ApiError(1001, (null != cause)? cause.getMessage() : null);
    }

//// Implementation

    @Nullable
    public static FirebaseMessagingPlugin getPlugin() {
        // A plugin of another type registered under this name is treated the same as no plugin at
        // all.
        final IPluginBase plugin = (
          PluginManager.getInstance().getPlugin("firebase_messaging"));
        return (plugin instanceof FirebaseMessagingPlugin)?
          (FirebaseMessagingPlugin)plugin : null;
    }

//// - FirebaseMessagingPlugin.OnMessageReceivedListener

    @Override
    public final void onMessageReceived(@NonNull final String uuid, @NonNull final HashMap remoteMessage) {
        // The event carries the message id as uuid and passes the remote message map on unchanged
        // under remoteMessage.
        final HashMap args = new HashMap();
        args.put("uuid", uuid);
        args.put("remoteMessage", remoteMessage);
        dispatchEvent("firebase_messaging_message_received", args);
    }

//// - FirebaseMessagingPlugin.OnNewTokenListener

    @Override
    public final void onNewToken(@NonNull final String token) {
        final HashMap args = new HashMap();
        args.put("token", token);
        dispatchEvent("firebase_messaging_new_token", args);
    }

//// - FirebaseMessagingPlugin.OnDeletedMessagesListener

    @Override
    public final void onMessagesDeleted() {
        // This event has no payload; the application only learns that messages were deleted.
        dispatchEvent("firebase_messaging_deleted_messages", null);
    }
}
