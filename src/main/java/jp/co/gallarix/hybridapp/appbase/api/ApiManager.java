/*
 * Keeps a process-wide registry of API classes and a two-level cache of live executors, keyed
 * first by session id and then by bridge key. Specs are registered statically by API name, and
 * getOrCreateExecutor builds executors from them by reflection, but caches them only after
 * ensureBridgeMap has created the session's inner map, which BridgeInitCallback does when a page
 * finishes init. destroyExecutors shuts down and drops a whole session at once. Work on the cache
 * is done while holding the outer map's lock.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class ApiManager {
    /**
     * Inner maps are plain HashMaps, read and changed here only while holding the outer map's
     * lock.
     */
    public final Map<String,Map<String,ApiExecutor>> executors = Collections.synchronizedMap(new HashMap<>());

    /**
     * Not synchronized; registering a spec whose apiName is already present replaces the earlier
     * one.
     */
    public static final HashMap<String,ApiClassSpec> specs = new HashMap<>();

    public WeakReference<BaseApplication> application;

    public static void registerSpec(ApiClassSpec spec) {
        specs.put(spec.apiName, spec);
    }

    /**
     * The holder class creates the singleton lazily and thread-safely on the first getInstance.
     */
    public static final class InstanceHolder {
        public static final ApiManager INSTANCE = new ApiManager();
    }

    public static ApiManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns a cached executor for the session and key, or builds one from the spec registered
     * under className through its (Context) constructor.
     */
    public final ApiExecutor getOrCreateExecutor(final Context context,
                                                 final ApiBridge bridge,
                                                 final String sessionId,
                                                 final String className,
                                                 final String bridgeKey) {
        synchronized (executors) {
            Map<String, ApiExecutor> bridgeExecutors = executors.get(sessionId);
            if (bridgeExecutors != null && bridgeExecutors.containsKey(bridgeKey)) {
                return bridgeExecutors.get(bridgeKey);
            }
        }
        // className is matched against the apiName the spec was registered under; an unknown name
        // gives null.
        final ApiClassSpec spec = specs.get(className);
        if (spec == null) return null;
        ApiExecutor executor;
        try {
            final Constructor<? extends ApiExecutor> constructor =
                    spec.executorClass.getConstructor(Context.class);
            executor = constructor.newInstance(context);
            executor.attach(bridge, bridgeKey);
            // The new executor is cached only if ensureBridgeMap has already created this
            // session's map; otherwise it is still returned but a new one is built on the next
            // call.
            synchronized (executors) {
                Map<String, ApiExecutor> bridgeExecutorMap = executors.get(sessionId);
                if (bridgeExecutorMap != null) {
                    bridgeExecutorMap.put(bridgeKey, executor);
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException |
                InstantiationException | InvocationTargetException ignore) {
            return null;
        }
        return executor;
    }

    /**
     * Shuts down every executor of the session before dropping its map, so their pools stop
     * taking new work.
     */
    public final void destroyExecutors(final String sessionId) {
        synchronized (executors) {
            Map<String, ApiExecutor> bridgeExecutors = executors.get(sessionId);
            if (bridgeExecutors != null) {
                for (ApiExecutor executor : bridgeExecutors.values()) {
                    executor.shutdown();
                }
                executors.remove(sessionId);
            }
        }
    }

    public final ApiExecutor getExecutor(final String sessionId, final String bridgeKey) {
        synchronized (executors) {
            Map<String, ApiExecutor> bridgeExecutors = executors.get(sessionId);
            if (bridgeExecutors != null) {
                return bridgeExecutors.get(bridgeKey);
            }
        }
        return null;
    }

    /**
     * Idempotent; it must run for a session before getOrCreateExecutor can cache anything for it.
     */
    public final void ensureBridgeMap(String sessionId) {
        synchronized (executors) {
            if (! executors.containsKey(sessionId)) {
                executors.put(sessionId, new HashMap<>());
            }
        }
    }
}
