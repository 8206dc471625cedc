/*
 * Reports the outcome of an activity started for a result back through the launcher. A cancel
 * becomes error code 1002 for the callback id, and a result becomes an event carrying the returned
 * data URI and extras. Nothing is reported at launch.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class StartActivityResultCallback implements ApiExecutor.ActivityResultCallback {
    public final Launcher launcher;
    public final String callbackId;

    public StartActivityResultCallback(Launcher launcher, String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onLaunched() {}

    @Override
    public final void onCancelled() {
        launcher.reportError(1002, callbackId);
    }

    @Override
    public final void onResult(Intent intent) {
        // A null intent fires the event with a null payload. Otherwise "data" and "extras" are
        // each included only when present.
        HashMap<String, Object> result;
        if (intent != null) {
            result = new HashMap<>();
            String data = intent.getDataString();
            if (data != null) {
                result.put("data", data);
            }
            ArrayList extras = Launcher.bundleToExtrasList(intent.getExtras());
            if (extras != null) {
                result.put("extras", extras);
            }
        } else {
            result = null;
        }
        launcher.fireEvent(callbackId, result);
    }
}
