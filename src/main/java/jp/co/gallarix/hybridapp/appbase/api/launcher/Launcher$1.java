package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class Launcher$1 implements ApiExecutor.ActivityResultCallback {
    
    public final Launcher launcher;
    public final String eventName;

    public Launcher$1(Launcher launcher, String eventName) {
        this.launcher = launcher;
        this.eventName = eventName;
    }

    @Override
    public final void onLaunched() {}

    @Override
    public final void onCancelled() {
        this.launcher.reportError(1002, this.eventName);
    }

    @Override
    public final void onResult(Intent intent) {
        HashMap result;
        if (intent != null) {
            result = new HashMap();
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
        Object[] args = { result };
        this.launcher.fireEvent(this.eventName, args);
    }
}
