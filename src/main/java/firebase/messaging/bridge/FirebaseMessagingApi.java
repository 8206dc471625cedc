/*
 * Bridges script-side calls to the Firebase Cloud Messaging SDK, with one instance per operation
 * selected by mode: invokeWithName serves calls without arguments and invokeWithArgs serves calls
 * that carry a JSONObject. Every branch reports error 1000 through the shared FirebaseMessaging
 * bridge when FirebaseMessaging.getPlugin() is null, and error 1 when an argument cannot be read.
 * Synchronous operations answer at once with fireEvent. Token, delete and topic operations hand a
 * FirebaseMessagingCallback to the SDK Task, so their answer arrives only when the task completes.
 * Stored remote messages are read from and deleted in the plugin's LevelDB while holding
 * plugin.lock.
 */
package firebase.messaging.bridge;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing both executor interfaces lets one object serve either call shape; a mode that a
 * method does not handle falls into that method's default branch, so mode 1 called through
 * invokeWithName lists stored messages.
 */
public final class FirebaseMessagingApi implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod
{    
    /**
     * Fixed at construction and used to pick the branch in both invoke methods; an unlisted value
     * such as 9 runs the default branch, which lists stored messages in invokeWithName and sends
     * an upstream message in invokeWithArgs.
     */
    public final int mode;
    /**
     * Shared bridge that delivers results through fireEvent and respond, and error codes through
     * reportError, for the callbackId of each call.
     */
    public final FirebaseMessaging messaging;
    
    public FirebaseMessagingApi(FirebaseMessaging _messaging, int _mode)
    {
        mode = _mode;
        messaging = _messaging;
    }

    // Mode 3
    private void setAutoInitEnabled(String callbackId, JSONObject args)
    {
        boolean enable;
        // Arguments are parsed before the plugin check, so an unreadable enable reports error 1
        // even when no plugin exists.
        try {
            enable = JSONUtilities.getBoolean(args, "enable", true).get();
        }
        catch (JSONException | NoSuchElementException exception) {
            messaging.reportError(1, callbackId);
            return;
        }

        if (FirebaseMessaging.getPlugin() == null) {
            messaging.reportError(1000, callbackId);
        }
        else {
            // The stored "auto_init" preference survives restarts; enabling also starts a token
            // sync.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().setAutoInitEnabled(enable);

            messaging.fireEvent(callbackId);
        }
    }

    @Override
    public void invokeWithName(String callbackId)
    {
        switch (mode) {
            case 0: {
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    // The reply is deferred: the callback fires the token string on success, or
                    // responds with an error built from the task's exception.
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, callbackId,
                            FirebaseMessagingCallback.MODE_ON_GET_TOKEN);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(callback);
                }
                break;
            }

            case 2: {    
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    // With MODE_ON_COMPLETE the callback fires an empty success event once
                    // deletion finishes, or responds with the task's exception.
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, callbackId,
                            FirebaseMessagingCallback.MODE_ON_COMPLETE);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken()
                            .addOnCompleteListener(callback);
                }
                break;
            }

            case 4: {
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    // The flag is read synchronously and passed straight to fireEvent as a
                    // boolean.
                    messaging.fireEvent(callbackId, com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled());
                }
                break;
            }

            case 6: {
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    // Unlike mode 4, the flag is wrapped in a one-element array before it reaches
                    // fireEvent.
                    Object[] values = new Object[1];
                    values[0] = com.google.firebase.messaging.FirebaseMessaging.getInstance()
                            .deliveryMetricsExportToBigQueryEnabled();
                    messaging.fireEvent(callbackId, values);
                }
                break;
            }

            default: {
                // Stored remote messages, keyed by uuid
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();

                if (plugin == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    List<Object> list = new ArrayList<Object>();
                    Map<Object, Object> map = new HashMap<Object, Object>();

                    // Reading and JSON parsing happen under the lock, while building the response
                    // list and firing the event happen after it is released.
                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;

                        // A null database produces an empty list, not an error.
                        if (database != null) {
                            for (String key : database.getKeyStrings()) {
                                String value = plugin.database.getString(key);

                                // Entries whose stored value is null, or for which
                                // JSONUtilities.parse returns null, are dropped without any
                                // report.
                                if (value != null) {
                                    Object obj = JSONUtilities.parse(value);

                                    if (obj != null) {
                                        map.put(key, obj);
                                    }
                                }
                            }
                        }
                    }

                    // Each entry becomes an item with "uuid" set to the key and "remoteMessage"
                    // set to the parsed value; list order follows HashMap iteration, not database
                    // key order.
                    for (Map.Entry<Object, Object> entry : map.entrySet()) {
                        Map<Object, Object> item = new HashMap<Object, Object>();

                        item.put("uuid", entry.getKey());
                        item.put("remoteMessage", entry.getValue());
                        list.add(item);
                    }

                    messaging.fireEvent(callbackId, list);
                }
                break;
            }
        }
    }

    @Override
    public void invokeWithArgs(String callbackId, JSONObject args)
    {
        switch (mode) {
            case 1: {
                // Here the plugin is checked before uuid is parsed, so with no plugin the result
                // is error 1000 even if uuid is missing.
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();

                if (plugin == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    String uuid;
                    try {
                        uuid = JSONUtilities.getString("uuid", args).get();
                    }
                    catch (JSONException | NoSuchElementException exception) {
                        messaging.reportError(1, callbackId);
                        return;
                    }

                    // Deleting under plugin.lock keeps this step from interleaving with the
                    // listing branch; a null database skips the delete but success is still fired.
                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;

                        if (database != null) {
                            database.delete(uuid);
                        }
                    }
                    messaging.fireEvent(callbackId);
                }
                break;
            }

            case 3: {
                setAutoInitEnabled(callbackId, args);
                break;
            }

            case 5: {
                boolean enable;
                try {
                    enable = JSONUtilities.getBoolean(args, "enable", true).get();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, callbackId);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    // Only the setting changes; the event fires immediately with no payload.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance()
                            .setDeliveryMetricsExportToBigQuery(enable);
                    messaging.fireEvent(callbackId);
                }
                break;
            }

            case 7: {
                String topic;

                try {
                    // The topic must be readable as a string, otherwise error 1 is reported before
                    // the plugin is checked.
                    topic = JSONUtilities.getString("topic", args).get();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, callbackId);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    // MODE_ON_SUBSCRIBE takes the callback's default branch: success fires an
                    // empty event and failure responds with the task's exception.
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, callbackId,
                            FirebaseMessagingCallback.MODE_ON_SUBSCRIBE);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(topic)
                            .addOnCompleteListener(callback);
                }
                break;
            }

            case 8: {
                String topic;

                try {
                    topic = JSONUtilities.getString("topic", args).get();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, callbackId);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    // Unsubscribing replies the same way as subscribing, only through the
                    // MODE_ON_UNSUBSCRIBE branch.
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, callbackId,
                            FirebaseMessagingCallback.MODE_ON_UNSUBSCRIBE);
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                            .addOnCompleteListener(callback);
                }
                break;
            }

            default: {
                String receiver;
                String messageId, messageType;
                JSONObject message;
                int ttl;
                String collapseKey;

                // Only receiver must be readable; messageId, messageType and collapseKey become
                // null when absent, and ttl falls back to -1. Any read failure aborts with error 1
                // before anything is built.
                try {
                    receiver = JSONUtilities.getString("receiver", args).get();
                    messageId = JSONUtilities.optString(args, "messageId", null).orNull();
                    messageType = JSONUtilities.optString(args, "messageType", null).orNull();
                    message = JSONUtilities.getObject(args, "message").orNull();
                    ttl = JSONUtilities.optInt(args, "ttl", -1).get();
                    collapseKey = JSONUtilities.optString(args, "collapseKey", null).orNull();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, callbackId);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, callbackId);
                }
                else {
                    Map<String, String> map = null;

                    // Data values are turned into strings because the builder takes a String map:
                    // 5 becomes "5", true becomes "true", and a nested object becomes its JSON
                    // text.
                    if (message != null) {
                        map = new HashMap<String, String>();
                        Iterator<String> keys = message.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                map.put(key, message.get(key).toString());
                            }
                            catch (JSONException exception) {
                                // Returning here stops before send, so no message built from
                                // partly converted data is sent.
                                messaging.reportError(1, callbackId);
                                return;
                            }
                        }
                    }

                    // Optional fields are set only when present, so otherwise the builder keeps
                    // its own defaults.
                    RemoteMessage.Builder builder = new RemoteMessage.Builder(receiver);
                    if (messageType != null) {
                        builder.setMessageType(messageType);
                    }
                    if (messageId != null) {
                        builder.setMessageId(messageId);
                    }
                    if (map != null) {
                        builder.setData(map);
                    }
                    if (collapseKey != null) {
                        builder.setCollapseKey(collapseKey);
                    }
                    // Only a positive ttl is applied; the default -1 and an explicit 0 both leave
                    // ttl unset.
                    if (ttl > 0) {
                        builder.setTtl(ttl);
                    }

                    // Sent as an ordered broadcast to Play services; success is reported as soon
                    // as the broadcast is sent, delivery is not confirmed.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().send(builder.build());
                    messaging.fireEvent(callbackId);
                }
                break;
            }
        }
    }
}
