/*
 * Follows a web view activity launched for a callback id. It fires an event as soon as the
 * activity is launched and reports error code 1002 on cancel. On result, it forwards the returned
 * URL to the API bridge.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;
import android.net.Uri;

import java.lang.ref.Reference;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class WebViewResultCallback implements ApiExecutor.ActivityResultCallback {
    public final Launcher launcher;
    public final String callbackId;

    public WebViewResultCallback(Launcher launcher, String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onLaunched() {
        launcher.fireEvent(callbackId);
    }

    @Override
    public final void onCancelled() {
        launcher.reportError(1002, callbackId);
    }

    @Override
    public final void onResult(Intent intent) {
        String url = null;
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                url = data.toString();
            }
        }
        // Nothing happens without a URL, or when the bridge reference is null or has been cleared.
        // No event fires for this callback id on result.
        if (url != null) {
            Reference<ApiBridge> bridgeRef = launcher.bridgeRef;
            if (bridgeRef != null) {
                ApiBridge bridge = bridgeRef.get();
                if (bridge != null) {
                    bridge.notifyWebViewClosed(url);
                }
            }
        }
    }
}
