package firebase.messaging.bridge;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import callbacks.IndexedCallback;

import collection.CollectionMap;

import concurrent.TaskExecutor;

import core.CoreApp;

import instanceid.InstanceIdProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.firebase_messaging.FirebaseMessaging;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

import listeners.TaskCompleteAdapter;

import messaging.AutoInitHandler;
import messaging.DeliveryMetrics;
import messaging.MessagePayload;
import messaging.PageStateUpdater;
import messaging.TokenTaskRunner;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.AsyncResult;
import tasks.ChainedListener;
import tasks.ResultExecutors;
import tasks.ResultSource;
import tasks.ResultTask;
import tasks.Results;

import threads.LabeledThreadFactory;

/**
 * Bridges one scripted messaging call to the platform messaging SDK; mode picks the operation, so
 * one instance serves exactly one method.
 */
public final class FirebaseMessagingApi implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod
{    
    /**
     * Selects the branch in invokeWithName or invokeWithArgs; a mode with no matching case falls
     * to that switch's default branch.
     */
    public final int mode;
    public final FirebaseMessaging messaging;
    
    public FirebaseMessagingApi(FirebaseMessaging _messaging, int _mode)
    {
        mode = _mode;
        messaging = _messaging;
    }

    // Mode 3
    private void setAutoInitEnabled(String id, JSONObject args)
    {
        // A missing "enable" defaults to true; a value of the wrong type is reported as error 1
        // before the plugin check runs.
        boolean enable;
        try {
            enable = (Boolean) JSONUtilities.getBoolean(args, "enable", true).get();
        }
        catch (JSONException | NoSuchElementException exception) {
            messaging.reportError(1, id);
            return;
        }

        // Error 1000 means the plugin is absent; argument errors are reported first, so bad input
        // wins over a missing plugin.
        if (FirebaseMessaging.getPlugin() == null) {
            messaging.reportError(1000, id);
        }
        else {
            com.google.firebase.messaging.FirebaseMessaging.a_2 autoInit =
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().g;

            // Holding the auto-init object's lock keeps the listener removal, the stored flag and
            // the in-memory flag consistent with each other.
            synchronized (autoInit) {
                autoInit.a();
                AutoInitHandler handler = autoInit.c;

                // the explicit setting replaces the data collection listener
                if (handler != null) {
                    autoInit.a.a(handler);
                    autoInit.c = null;
                }

                // The stored "auto_init" preference survives restarts, while autoInit.d holds the
                // flag for the running process.
                CoreApp app = autoInit.this$0.a;
                app.ensureActive();
                SharedPreferences.Editor editor = app.context.getSharedPreferences("com.google.firebase.messaging", 0).edit();
                editor.putBoolean("auto_init", enable);
                editor.apply();

                // Only enabling triggers i() on the owner; disabling just records the flag.
                if (enable) {
                    autoInit.this$0.i();
                }
                autoInit.d = enable;
            }

            messaging.fireEvent(id);
        }
    }

    @Override
    public void invokeWithName(String id)
    {
        // Modes 0, 2, 4, 6 and the default take no arguments; the rest go through invokeWithArgs.
        switch (mode) {
            case 0: {
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, id,
                            FirebaseMessagingCallback.MODE_ON_GET_TOKEN);
                    com.google.firebase.messaging.FirebaseMessaging gms =
                            com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    InstanceIdProvider provider = gms.b;
                    AsyncResult task;

                    // With an instance-id provider the token comes from it; otherwise a runner in
                    // mode 2 fetches it on the SDK executor.
                    if (provider != null) {
                        task = provider.getTokenTask();
                    }
                    else {
                        ResultSource source = new ResultSource<>();
                        TokenTaskRunner runner = new TokenTaskRunner(gms, source, 2);
                        gms.h.execute(runner);
                        task = source.result;
                    }

                    // The result arrives later on the callback, so no event fires here; the
                    // callback reports the token or the error.
                    task.addCompleteListener(new IndexedCallback(15, callback));
                }
                break;
            }

            case 2: {    
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, id,
                            FirebaseMessagingCallback.MODE_ON_COMPLETE);
                    com.google.firebase.messaging.FirebaseMessaging gms =
                            com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    ResultSource source;
                    ResultTask task;

                    // Three deletion paths: via the provider on the SDK executor, an immediately
                    // finished task when there is no token, or a fresh network-io thread.
                    if (gms.b != null) {
                        source = new ResultSource<>();
                        TokenTaskRunner runner = new TokenTaskRunner(gms, source, 0);
                        gms.h.execute(runner);
                        task = source.result;
                    }
                    else if (gms.f() == null) {
                        // no token to delete
                        task = Results.ofValue(null);
                    }
                    else {
                        source = new ResultSource<>();
                        // This creates a new single-thread executor on every call and never shuts
                        // it down.
                        Executors.newSingleThreadExecutor(new LabeledThreadFactory("Firebase-Messaging-Network-Io"))
                                .execute(new TokenTaskRunner(gms, source, 1));
                        task = source.result;
                    }

                    task.addCompleteListener(new TaskCompleteAdapter(callback, 2));
                }
                break;
            }

            case 4: {
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    messaging.fireEvent(id, com.google.firebase.messaging.FirebaseMessaging.getInstance().g());
                }
                break;
            }

            case 6: {
                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    Object[] values = new Object[1];
                    // requires an initialized messaging instance
                    com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    // Reports the stored BigQuery export flag as a one-element array.
                    values[0] = DeliveryMetrics.isBigQueryExportEnabled();
                    messaging.fireEvent(id, values);
                }
                break;
            }

            default: {
                // Stored remote messages, keyed by uuid
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();

                if (plugin == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    // Rows are copied under the plugin lock, then shaped outside it so the lock is
                    // held only for the database reads.
                    List<Object> list = new ArrayList<Object>();
                    Map<Object, Object> map = new HashMap<Object, Object>();

                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;

                        if (database != null) {
                            for (String key : database.getKeyStrings()) {
                                String value = plugin.database.getString(key);

                                // Rows with no value or with text that does not parse are left out
                                // silently rather than failing the call.
                                if (value != null) {
                                    Object obj = JSONUtilities.parse(value);

                                    if (obj != null) {
                                        map.put(key, obj);
                                    }
                                }
                            }
                        }
                    }

                    for (Map.Entry<Object, Object> entry : map.entrySet()) {
                        Map<Object, Object> _map = new HashMap<Object, Object>();

                        // Each entry becomes {uuid, remoteMessage}; order follows HashMap
                        // iteration, so the list order is not stable.
                        _map.put("uuid", entry.getKey());
                        _map.put("remoteMessage", entry.getValue());
                        list.add(_map);
                    }

                    messaging.fireEvent(id, list);
                }
                break;
            }
        }
    }

    private final static String SEND_INTENT = "com.google.android.gcm.intent.SEND";

    @Override
    public void invokeWithArgs(String id, JSONObject args)
    {
        switch (mode) {
            case 1: {
                FirebaseMessagingPlugin plugin = FirebaseMessaging.getPlugin();

                if (plugin == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    String uuid;
                    try {
                        // A missing "uuid" is error 1; deleting a uuid that is absent, or having
                        // no database, still fires success.
                        uuid = (String) JSONUtilities.getString("uuid", args).get();
                    }
                    catch (JSONException | NoSuchElementException exception) {
                        messaging.reportError(1, id);
                        return;
                    }

                    synchronized (plugin.lock) {
                        LevelDB database = plugin.database;

                        if (database != null) {
                            database.delete(uuid);
                        }
                    }
                    messaging.fireEvent(id);
                }
                break;
            }

            case 3: {
                setAutoInitEnabled(id, args);
                break;
            }

            case 5: {
                boolean enable;
                try {
                    enable = (Boolean) JSONUtilities.getBoolean(args, "enable", true).get();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, id);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    // requires an initialized messaging instance
                    com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    // Writes the same "export_to_big_query" preference that mode 6 reads back.
                    CoreApp app = CoreApp.getDefault();
                    app.ensureActive();
                    app.context.getSharedPreferences("com.google.firebase.messaging", 0).edit()
                            .putBoolean("export_to_big_query", enable).apply();
                    messaging.fireEvent(id);
                }
                break;
            }

            case 7: {
                String topic;

                try {
                    topic = (String) JSONUtilities.getString("topic", args).get();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, id);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, id,
                            FirebaseMessagingCallback.MODE_ON_SUBSCRIBE);
                    ResultTask subscriberTask = com.google.firebase.messaging.FirebaseMessaging.getInstance().j;
                    // The first argument picks the operation: 1 subscribes here, 0 unsubscribes in
                    // mode 8.
                    PageStateUpdater continuation = new PageStateUpdater(1, topic);
                    TaskExecutor executor = ResultExecutors.DEFAULT;
                    ResultTask result = new ResultTask<>();
                    // chains the topic operation onto the subscriber task
                    ChainedListener listener = new ChainedListener(executor, continuation, result, 2);
                    // The listener is added straight to the subscriber task and flush() runs it at
                    // once if that task is already done; without the flush, a finished task would
                    // never start the topic operation.
                    subscriberTask.listeners.add(listener);
                    subscriberTask.flush();
                    // The adapter's index (0 subscribe, 1 unsubscribe, 2 delete) selects which
                    // callback method receives the outcome.
                    result.addCompleteListener(new TaskCompleteAdapter(callback, 0));
                }
                break;
            }

            case 8: {
                String topic;

                try {
                    topic = (String) JSONUtilities.getString("topic", args).get();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, id);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    FirebaseMessagingCallback callback = new FirebaseMessagingCallback(messaging, id,
                            FirebaseMessagingCallback.MODE_ON_UNSUBSCRIBE);
                    ResultTask subscriberTask = com.google.firebase.messaging.FirebaseMessaging.getInstance().j;
                    PageStateUpdater continuation = new PageStateUpdater(0, topic);
                    TaskExecutor executor = ResultExecutors.DEFAULT;
                    ResultTask result = new ResultTask<>();
                    // chains the topic operation onto the subscriber task
                    ChainedListener listener = new ChainedListener(executor, continuation, result, 2);
                    subscriberTask.listeners.add(listener);
                    subscriberTask.flush();
                    result.addCompleteListener(new TaskCompleteAdapter(callback, 1));
                }
                break;
            }

            default: {
                String receiver;
                String messageId, messageType;
                JSONObject message;
                int ttl;
                String collapseKey;

                try {
                    receiver = (String) JSONUtilities.getString("receiver", args).get();
                    messageId = (String) JSONUtilities.optString(args, "messageId", null).orNull();
                    messageType = (String) JSONUtilities.optString(args, "messageType", null).orNull();
                    message = (JSONObject) JSONUtilities.optJSONObject(args, "message").orNull();
                    // A ttl of -1 means unset; only a positive ttl is sent, so 0 is dropped too.
                    ttl = (Integer) JSONUtilities.getInt(args, "ttl", -1).get();
                    collapseKey = (String) JSONUtilities.optString(args, "collapseKey", null).orNull();
                }
                catch (JSONException | NoSuchElementException exception) {
                    messaging.reportError(1, id);
                    return;
                }

                if (FirebaseMessaging.getPlugin() == null) {
                    messaging.reportError(1000, id);
                }
                else {
                    Map<String, String> map = null;

                    if (message != null) {
                        map = new HashMap<String, String>();
                        Iterator<String> keys = message.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                // Every data value is sent as a string, so {"n":5} goes out as
                                // "5".
                                map.put(key, message.get(key).toString());
                            }
                            catch (JSONException exception) {
                                messaging.reportError(1, id);
                                return;
                            }
                        }
                    }

                    Bundle params = new Bundle();
                    CollectionMap<String, String> data = new CollectionMap<String, String>();
                    String to;

                    if (!TextUtils.isEmpty(receiver)) {
                        to = receiver;
                    }
                    else {
                        // An empty receiver throws here instead of returning error 1, so it
                        // escapes to the caller of invokeWithArgs.
                        throw new IllegalArgumentException("Invalid to: " + receiver);
                    }
                    params.putString("google.to", to);

                    if (messageType != null) {
                        params.putString("message_type", messageType);
                    }
                    if (messageId != null) {
                        params.putString("google.message_id", messageId);
                    }
                    if (map != null) {
                        data.clear();
                        data.putAll(map);
                    }
                    if (collapseKey != null) {
                        params.putString("collapse_key", collapseKey);
                    }
                    if (ttl > 0) {
                        params.putString("google.ttl", String.valueOf(ttl));
                    }

                    com.google.firebase.messaging.FirebaseMessaging gms =
                            com.google.firebase.messaging.FirebaseMessaging.getInstance();
                    Bundle gmsParams = new Bundle();
                    Iterator<Map.Entry<String, String>> entrys = data.entrySet().iterator();

                    while (entrys.hasNext()) {
                        Map.Entry<String, String> entry = entrys.next();
                        gmsParams.putString(entry.getKey(), entry.getValue());
                    }

                    // The routing params go in after the data, so a data key such as "google.to"
                    // is overwritten by the real value.
                    gmsParams.putAll(params);
                    // This removes "from" from params after the copy is made, so gmsParams keeps
                    // any "from" value.
                    params.remove("from");

                    MessagePayload payload = new MessagePayload(gmsParams);

                    if (TextUtils.isEmpty(payload.bundle.getString("google.to"))) {
                        throw new IllegalArgumentException("Missing 'to'");
                    }

                    Intent intent = new Intent(SEND_INTENT);
                    Intent _intent = new Intent();

                    _intent.setPackage("com.google.example.invalidpackage");
                    // The flag 67108864 is FLAG_IMMUTABLE, which newer Android versions require;
                    // the pending intent only identifies this app to the receiver.
                    intent.putExtra("app", PendingIntent.getBroadcast(gms.d_3, 0, _intent, 67108864));
                    intent.setPackage("com.google.android.gms");
                    intent.putExtras(payload.bundle);

                    // Success is reported as soon as the broadcast is sent; delivery is not
                    // confirmed.
                    gms.d_3.sendOrderedBroadcast(intent, "com.google.android.gtalkservice.permission.GTALK_SERVICE");
                    messaging.fireEvent(id);
                }
                break;
            }
        }
    }
}
