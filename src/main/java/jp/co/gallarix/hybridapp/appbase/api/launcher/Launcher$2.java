package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;
import android.net.Uri;

import java.lang.ref.Reference;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class Launcher$2 implements ApiExecutor.ActivityResultCallback {
    public final Launcher launcher;
    public final String eventName;

    public Launcher$2(Launcher launcher, String eventName) {
        this.launcher = launcher;
        this.eventName = eventName;
    }

    @Override
    public final void onLaunched() {
        Object[] args = new Object[0];
        launcher.fireEvent(this.eventName, args);
    }

    @Override
    public final void onCancelled() {
        launcher.reportError(1002, this.eventName);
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
        if (url != null) {
            Reference bridgeRef = this.launcher.bridgeRef;
            if (bridgeRef != null) {
                ApiBridge bridge = (ApiBridge) bridgeRef.get();
                if (bridge != null) {
                    bridge.notifyWebViewClosed(url);
                }
            }
        }
    }
}
