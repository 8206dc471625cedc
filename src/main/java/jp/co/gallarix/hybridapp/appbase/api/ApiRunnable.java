/*
 * Packs one UI-bound action into a Runnable whose loosely typed fields are cast by kind, so a
 * single class can be posted for several jobs.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;

// kind 0 evaluates a script in the bridge's WebView; kind 3 starts an activity and reports; kind 4 loads a URL
// with headers; any other kind launches an activity for a result.
public final class ApiRunnable implements Runnable {
    /**
     * The ApiBridge for kind 0, the WebView for kind 4, and the ApiExecutor for kind 3 and the
     * default.
     */
    public final Object target;
    /**
     * The script, URL or Intent, depending on kind.
     */
    public final Object payload;
    /**
     * A ValueCallback, a callback id, a header map or an ActivityResultCallback, depending on
     * kind.
     */
    public final Object callback;
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ApiBridge bridge = (ApiBridge)this.target;
                String script = (String)this.payload;
                ValueCallback cb = (ValueCallback)this.callback;
                // When the bridge is disabled the script is dropped and its callback is never
                // called.
                if (bridge.enabled) {
                    bridge.webView.evaluateJavascript(script, cb);
                }
                break;
            }
            case 3: {
                ApiExecutor executor = (ApiExecutor)this.target;
                String callbackId = (String)this.callback;
                try {
                    ((Activity)executor.context).startActivity((Intent)this.payload);
                    // Success is reported as an event with no data under the callback id; error
                    // 1000 is sent when no activity can handle the intent.
                    executor.fireEvent(callbackId);
                } catch (ActivityNotFoundException e) {
                    executor.reportError(1000, callbackId);
                }
                break;
            }
            case 4: {
                ((WebView)this.target).loadUrl((String)this.payload, (Map<String, String>)this.callback);
                break;
            }
            default: {
                ApiExecutor executor = (ApiExecutor)this.target;
                Intent intent = (Intent)this.payload;
                final ApiExecutor.ActivityResultCallback callback = (ApiExecutor.ActivityResultCallback)this.callback;
                // Kinds 1 and 2 also end up here; bridgeRef is read without a null check, so the
                // executor must already be attached.
                ApiBridge bridge = executor.bridgeRef.get();
                if (bridge != null) {
                    CallbackAdapter adapter = new CallbackAdapter(3, callback);
                    bridge.contentsFragment.launchActivityForResult(intent, adapter);
                    // The result arrives later through the kind-3 CallbackAdapter; with the bridge
                    // gone, none of the callbacks run.
                    callback.onLaunched();
                }
                break;
            }
        }
    }

    public ApiRunnable(Object target, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
    }
}
