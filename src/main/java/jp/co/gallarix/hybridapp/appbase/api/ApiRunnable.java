package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Intent;
import android.webkit.ValueCallback;

// kind 0 evaluates a script in the bridge's WebView; any other kind launches an activity for a result.
public final class ApiRunnable implements Runnable {
    public final Object target;
    public final Object payload;
    public final Object callback;
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ApiBridge bridge = (ApiBridge)this.target;
                String script = (String)this.payload;
                ValueCallback cb = (ValueCallback)this.callback;
                // The script is skipped while the bridge is disabled, and the callback is then
                // never called.
                if (bridge.enabled) {
                    bridge.webView.evaluateJavascript(script, cb);
                }
                break;
            }
            default: {
                ApiExecutor executor = (ApiExecutor)this.target;
                Intent intent = (Intent)this.payload;
                final ApiExecutor.ActivityResultCallback callback = (ApiExecutor.ActivityResultCallback)this.callback;
                ApiBridge bridge = executor.bridgeRef.get();
                if (bridge != null) {
                    CallbackAdapter adapter = new CallbackAdapter(3, callback);
                    bridge.contentsFragment.launchActivityForResult(intent, adapter);
                    // onLaunched runs right after the launch request, before any result arrives,
                    // and only if the bridge is still alive.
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
