/*
 * Holds the native side of one named API that a WebView page calls. Subclasses register handlers
 * by name, and invokeMethod picks the handler form that matches the argument type, runs it on this
 * executor's pool and waits for the outcome. Replies and events go back to the page through the
 * ApiBridge set by attach, held weakly, so most reply methods first check bridgeRef and quietly do
 * nothing once the bridge is gone. getWebView and hasBridgePermissions read bridgeRef without that
 * check, so attach must come first.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiExecutor {

    /**
     * Receives the outcome of requestPermissions as a map keyed by permission name; it is wrapped
     * in a CallbackAdapter of kind 2.
     */
    public interface RequestPermissionResultCallback {
        void onResult(Map<String, Boolean> permissions);
    }

    public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {
    }

    /**
     * Used by the activity-for-result path in ApiRunnable: onLaunched runs once the launch is
     * handed to the contents fragment, then onResult gets the returned Intent on RESULT_OK and
     * onCancelled covers every other result code.
     */
    public interface ActivityResultCallback {
        void onResult(Intent data);
        void onCancelled();
        void onLaunched();
    }

    public final Context context;

    /**
     * Weak so this executor does not keep the bridge alive; null until attach.
     */
    public WeakReference<ApiBridge> bridgeRef;

    /**
     * Key this executor is known by in the bridge; it is sent as the second argument of every
     * script that fireEvent and callJs build.
     */
    public String bridgeKey;

    /**
     * Handler table keyed by method name; a later registration under the same name replaces the
     * whole earlier spec, permissions included.
     */
    public final Map<String, MethodSpec> methods = Collections.synchronizedMap(new HashMap<>());

    /**
     * Pool on which invokeMethod runs handlers; shutdown stops it from taking new work.
     */
    public final ExecutorService executor;

    /**
     * One registration; the register methods set at most one of noArgMethod and objectArgsMethod,
     * and a null form makes invokeMethod answer calls of that argument shape with error 4.
     */
    public static class MethodSpec {
        public final NoArgMethod noArgMethod;
        public final ObjectArgsMethod objectArgsMethod;
        public final ArrayArgsMethod arrayArgsMethod;
        /**
         * Set only through registerMethod; null for the other two register calls, and handed out
         * unchanged by getPermissions.
         */
        public final String[] permissions;

        public MethodSpec(NoArgMethod method, ObjectArgsMethod objMethod, String[] permissions) {
            noArgMethod = method;
            objectArgsMethod = objMethod;
            arrayArgsMethod = null;
            this.permissions = permissions;
        }
    }

    @FunctionalInterface
    public interface NoArgMethod {
        void invokeWithName(String callbackId);
    }

    @FunctionalInterface
    public interface ObjectArgsMethod {
        void invokeWithArgs(String callbackId, JSONObject args);
    }

    @FunctionalInterface
    public interface ArrayArgsMethod {
        boolean invoke();
    }

    /**
     * Unbounded pool that reuses idle threads.
     */
    public ApiExecutor(Context context) {
        this.context = context;
        executor = Executors.newCachedThreadPool();
    }

    /**
     * At most concurrentThreads handlers run at once; as invokeMethod blocks until its handler
     * finishes, extra callers wait while the pool is full.
     */
    public ApiExecutor(Context context, int concurrentThreads) {
        this.context = context;
        executor = Executors.newFixedThreadPool(concurrentThreads);
    }

    /**
     * shutdown on this executor also shuts down the pool passed in here.
     */
    public ApiExecutor(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Lifecycle hooks with empty bodies; subclasses override the ones they need.
     */
    public void onPause() {}
    public void onResume() {}
    public void onSessionPause() {}

    /**
     * Before attach, bridgeRef is null and this throws; afterwards it returns null once the bridge
     * has been collected.
     */
    public final WebView getWebView() {
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return null;
        return bridge.webView;
    }

    public final void registerNoArgMethod(String name, NoArgMethod methodImpl) {
        synchronized (methods) {
            methods.put(name, new MethodSpec(methodImpl, null, null));
        }
    }

    public final void registerObjectArgsMethod(String name, ObjectArgsMethod methodImpl) {
        synchronized (methods) {
            methods.put(name, new MethodSpec(null, methodImpl, null));
        }
    }

    /**
     * Like registerObjectArgsMethod, but also records the permissions that getPermissions returns
     * for this name.
     */
    public final void registerMethod(String name, ObjectArgsMethod methodImpl, String[] permissions) {
        synchronized (methods) {
            methods.put(name, new MethodSpec(null, methodImpl, permissions));
        }
    }

    /**
     * Wraps the code in an ApiError with a null second value and sends it through respond.
     */
    public final void reportError(int code, String callbackId) {
        this.respond(callbackId, new ApiError(code, null));
    }

    /**
     * Always goes to the bridge's error path under the given callback id; nothing is sent before
     * attach or after the bridge is collected.
     */
    public final void respond(String callbackId, ApiError error) {
        if (bridgeRef == null) return;
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return;
        bridge.notifyError(this, callbackId, error);
    }

    /**
     * Each data item is turned into JSON text by JSONUtilities.toJsonString and appended as one
     * more argument; with no data the page function gets just the session id, key and callback id.
     */
    public final void fireEvent(final String callbackId, final Object ... data) {
        if (bridgeRef == null) return;
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return;
        String sessionId = bridge.sessionId;
        // Events are dropped silently until the bridge has a session id and its function names
        // are registered.
        if (sessionId != null) {
            ApiBridge.FunctionNames names = bridge.functionNamesBySession.get(sessionId);
            if (names != null) {
                // Builds a call to the page's event function; it is guarded with window['name'] &&
                // so it does nothing if the page has not defined it. The session id, key and callback
                // id are put between single quotes unescaped, so a quote inside them would break the
                // script.
                StringBuilder script = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'",
                        names.resultFunction, bridge.sessionId, bridgeKey, callbackId));
                for (Object item : data) {
                    script.append(String.format(", %s", JSONUtilities.toJsonString(item)));
                }
                // No result callback is passed, so whatever the page function returns is not read.
                bridge.evaluateJs(script.append(");").toString(), null);
            }
        }
    }

    /**
     * Leaves building the script and any session handling to the bridge's own dispatchEvent.
     */
    public final void dispatchEvent(final String type, final HashMap properties) {
        if (bridgeRef == null) return;
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return;
        bridge.dispatchEvent(type, properties);
    }

    /**
     * Same script shape as fireEvent, but it targets the page's call function and puts
     * callbackName in the callback slot; the value returned is parsed by JsonResultCallback and
     * then dropped by the kind-0 CallbackAdapter.
     */
    public final void callJs(final String callbackName, Object ... data) {
        if (bridgeRef == null) return;
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return;
        CallbackAdapter adapter = new CallbackAdapter(0, callbackName);
        String sessionId = bridge.sessionId;
        if (sessionId != null) {
            ApiBridge.FunctionNames names = bridge.functionNamesBySession.get(sessionId);
            if (names != null) {
                StringBuilder script = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'",
                        names.callFunction, bridge.sessionId, bridgeKey, callbackName));
                for (Object item : data) {
                    script.append(String.format(", %s", JSONUtilities.toJsonString(item)));
                }
                StringBuilder finished = script.append(");");
                JsonResultCallback resultCallback = new JsonResultCallback(adapter);
                bridge.evaluateJs(finished.toString(), resultCallback);
            }
        }
    }

    /**
     * The callback is wrapped as kind 2, so CallbackAdapter hands it the result map; when the
     * bridge is missing the callback is never called.
     */
    public final void requestPermissions(final String[] permissions,
                                         final RequestPermissionResultCallback callback) {
        if (bridgeRef == null) return;
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return;
        bridge.requestPermissions(permissions, new CallbackAdapter(2, callback));
    }

    /**
     * Checks only that the permission is declared in the app's manifest, not that it is granted; a
     * package-not-found error gives false.
     */
    public final boolean hasManifestPermission(String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS
            );
            if ((packageInfo != null) && (packageInfo.requestedPermissions != null)) {
                for (String p : packageInfo.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // NOP
        }
        return false;
    }

    public final boolean hasRuntimePermissions(String[] permissions) {
        // Casts context to Activity, so an executor built with any other Context throws
        // ClassCastException here.
        Activity activity = (Activity)context;
        boolean resp = false;
        for (String p : permissions) {
            // The results are OR-ed, so this returns true when the user has denied any one
            // permission and may still be asked for it again, and false for an empty array.
            resp |= ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
        }
        return resp;
    }

    /**
     * Does not check bridgeRef for null, so it must run after attach.
     */
    public final boolean hasBridgePermissions(String[] permissions) {
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return false;
        return bridge.hasPermissions(permissions);
    }

    /**
     * Synchronous from the caller's view: the handler is submitted to the pool and the call blocks
     * in get until it finishes.
     */
    public final void invokeMethod(final String functionName,
                                   final String callbackId,
                                   final Object argsObject) {
        // The form is chosen by argument type: JSONObject gives kind 0, JSONArray kind 1, anything
        // else kind 2 with the argument dropped. For example, a registerNoArgMethod handler called
        // with a JSONObject finds objectArgsMethod null, so no callable is built and error 4 is
        // sent.
        MethodSpec methodSpec = methods.get(functionName);
        Callable<Boolean> methodCallable = null;
        if (methodSpec != null) {
            if (argsObject instanceof JSONObject) {
                if (methodSpec.objectArgsMethod != null) {
                    methodCallable = new MethodCallable(methodSpec, callbackId, argsObject, 0);
                }
            } else if (argsObject instanceof JSONArray) {
                if (methodSpec.arrayArgsMethod != null) {
                    methodCallable = new MethodCallable(methodSpec, callbackId, argsObject, 1);
                }
            } else { // any other argument, including null, selects the no-argument form
                if (methodSpec.noArgMethod != null) {
                    methodCallable = new MethodCallable(methodSpec, callbackId, null, 2);
                }
            }
        }
        if (methodCallable != null) {
            try {
                // A handler that throws arrives as ExecutionException; that, an interrupt while
                // waiting and a submit refused after shutdown all fall through to error 4.
                if (executor.submit(methodCallable).get()) {
                    return;
                }
            } catch (InterruptedException | ExecutionException | RejectedExecutionException ignore) {
                // NOP
            }
        }
        // No method ran, or it reported failure.
        if (bridgeRef == null) return;
        ApiBridge bridge = bridgeRef.get();
        if (bridge == null) return;
        // Error code 4 is sent under the callback id whenever no registered form matched
        // the argument type or the call did not return true.
        bridge.notifyError(this, callbackId, new ApiError(4, null));
    }

    /**
     * Null both for unknown names and for names registered without permissions.
     */
    public final String[] getPermissions(String name) {
        MethodSpec methodSpec = methods.get(name);
        if (methodSpec != null) {
            return methodSpec.permissions;
        }
        return null;
    }

    /**
     * Replaces any earlier bridge and key.
     */
    public final void attach(ApiBridge bridge, String key) {
        bridgeRef = new WeakReference<>(bridge);
        bridgeKey = key;
    }

    /**
     * Handlers already submitted still run, but new ones are refused, so later invokeMethod calls
     * answer with error 4.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
