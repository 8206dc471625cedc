package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * ActivityResult handler that tells the ApiBridge that an internal screen or a custom tab was
 * closed.
 * kind 0 = passes the returned data URI (null unless RESULT_OK with data),
 * other kinds = passes null.
 */
public final class WebViewClosedResultHandler implements ContentsFragment.OnActivityResultHandler {

    /** 0 = pass the returned URI, other = pass null. */
    public final int mode;
    /**
     * The ApiBridge is read through this client each time a result arrives, not at construction.
     */
    public final ContentsWebViewClient client;

    public WebViewClosedResultHandler(ContentsWebViewClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        String closedUrl;
        switch (mode) {
            case 0: {
                Uri uriData = null;
                // Any result code other than RESULT_OK passes null.
                if (Activity.RESULT_OK == result.getResultCode()) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        uriData = intent.getData();
                    }
                }
                if (uriData != null) {
                    closedUrl = uriData.toString();
                } else {
                    closedUrl = null;
                }
                break;
            }

            default: {
                // Nothing is passed on here, so a delivery carries null.
                closedUrl = null;
                break;
            }
        }
        // The closed flag and pendingClosedUrl always change together here, so a stashed value
        // never outlives a delivery.
        ApiBridge apiBridge = client.apiBridge;
        // With no session yet, the value is kept in pendingClosedUrl and closed is set so it can
        // be delivered later.
        if (apiBridge.sessionId == null) {
            apiBridge.closed = true;
            apiBridge.pendingClosedUrl = closedUrl;
        } else {
            // With a session, any stashed value is dropped and the result is sent right away.
            apiBridge.closed = false;
            apiBridge.pendingClosedUrl = null;
            // Runs on the thread that delivers the ActivityResult.
            apiBridge.notifyWebViewClosed(closedUrl);
        }
    }
}
