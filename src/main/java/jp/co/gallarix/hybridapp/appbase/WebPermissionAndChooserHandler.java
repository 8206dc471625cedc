/*
 * Acts as a one-shot result handler for either a WebView permission request or a file chooser
 * callback, holding whichever one in target. The permission path turns Android runtime permission
 * results into WebView resource grants. The activity-result path turns the chooser's result into
 * URIs for the page. Each method casts target, so the caller must only invoke the method that
 * matches what target holds.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.Map;

/**
 * Handler for a pending web permission request (grants the matching resources) or a pending file
 * chooser (delivers the chosen files).
 */
public final class WebPermissionAndChooserHandler
        implements ContentsFragment.OnRequestPermissionsResultHandler, ContentsFragment.OnActivityResultHandler {

    /** PermissionRequest or file chooser ValueCallback. */
    public final Object target;

    public WebPermissionAndChooserHandler(Object target) {
        this.target = target;
    }

    @Override
    public final void onPermissionsResult(Map<String, Boolean> result) {
        PermissionRequest request = (PermissionRequest) target;
        ArrayList<String> grantedResources = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            String key = entry.getKey();
            // Granted CAMERA becomes video capture and granted RECORD_AUDIO becomes audio capture;
            // a denied or unrelated permission adds nothing.
            if (entry.getValue().booleanValue()) {
                switch (key) {
                    case "android.permission.CAMERA":
                        grantedResources.add("android.webkit.resource.VIDEO_CAPTURE");
                        break;
                    case "android.permission.RECORD_AUDIO":
                        grantedResources.add("android.webkit.resource.AUDIO_CAPTURE");
                        break;
                    default:
                        break;
                }
            }
        }
        // If nothing mapped, the whole request is denied; e.g. CAMERA true and RECORD_AUDIO false
        // grant only VIDEO_CAPTURE.
        if (!grantedResources.isEmpty()) {
            String[] resourcesArray = new String[grantedResources.size()];
            grantedResources.toArray(resourcesArray);
            request.grant(resourcesArray);
        } else {
            request.deny();
        }
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        ValueCallback<Uri[]> cb = (ValueCallback<Uri[]>) target;
        cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
    }
}
