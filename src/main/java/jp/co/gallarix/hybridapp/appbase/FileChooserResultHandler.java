package jp.co.gallarix.hybridapp.appbase;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * ActivityResult handler that passes a result on to the ApiBridge.
 * kind 0 = passes the returned data URI (null unless RESULT_OK with data),
 * other kinds = passes null.
 */
public final class FileChooserResultHandler implements ContentsFragment.OnActivityResultHandler {

    /** 0 = pass the returned URI, other = pass null. */
    public final int mode;
    public final ContentsWebViewClient client;

    public FileChooserResultHandler(ContentsWebViewClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        int mode = this.mode;
        ContentsWebViewClient client = this.client;
        String stashedValue;
        switch (mode) {
            case 0: {
                String[] schemes = ContentsWebViewClient.telSchemes;
                Uri uriData = null;
                // -1 is Activity.RESULT_OK; any other code passes null.
                if (-1 == result.getResultCode()) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        uriData = intent.getData();
                    }
                }
                if (uriData != null) {
                    stashedValue = uriData.toString();
                } else {
                    stashedValue = null;
                }
                ApiBridge apiBridge = client.apiBridge;
                // With no session yet, the value is kept in pendingSessionId and closed is set so
                // it can be delivered later.
                if (apiBridge.sessionId == null) {
                    apiBridge.closed = true;
                    apiBridge.pendingSessionId = stashedValue;
                } else {
                    // With a session, any stashed value is dropped and the result is sent right
                    // away.
                    apiBridge.closed = false;
                    apiBridge.pendingSessionId = null;
                    apiBridge.notifyWebViewClosed(stashedValue);
                }
                break;
            }

            default: {
                ApiBridge apiBridge = client.apiBridge;
                if (apiBridge.sessionId == null) {
                    apiBridge.closed = true;
                    // Nothing is stashed here, so a later delivery carries null.
                    apiBridge.pendingSessionId = null;
                } else {
                    apiBridge.closed = false;
                    apiBridge.pendingSessionId = null;
                    apiBridge.notifyWebViewClosed(null);
                }
                break;
            }
        }
    }
}
