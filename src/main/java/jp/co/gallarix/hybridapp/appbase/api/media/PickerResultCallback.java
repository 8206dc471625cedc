/*
 * Turns a media picker's returned Intent into a list of info maps, one per picked URI, and sends
 * the list through the Media executor under the stored callback id. The copy and data flags are
 * fixed at construction; cancelling reports error 1000.
 */
package jp.co.gallarix.hybridapp.appbase.api.media;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

class PickerResultCallback implements ApiExecutor.ActivityResultCallback {

    @Override
    public final void onLaunched() {}

    @Override
    public final void onResult(Intent data) {
        ArrayList<Map<String, Object>> resultJSON = new ArrayList<>();
        // A null Intent yields an empty list, not an error.
        if (data != null) {
            Uri pickUri = data.getData();
            // A single pick arrives through getData; multiple picks come as ClipData and are read
            // in order.
            if (pickUri == null) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    int count = clipData.getItemCount();
                    for (int index = 0; index < count; ++index) {
                        Uri uri = clipData.getItemAt(index).getUri();
                        resultJSON.add(media.readMediaInfo(uri, copyToCache, includeData));
                    }
                }
            } else {
                resultJSON.add(media.readMediaInfo(pickUri, copyToCache, includeData));
            }
        }
        media.fireEvent(callbackId, resultJSON);
    }

    @Override
    public final void onCancelled() {
        media.reportError(1000, callbackId);
    }

    public PickerResultCallback(Media executor, String callbackId, boolean copyToCache, boolean includeData) {
        this.media = executor;
        this.callbackId = callbackId;
        this.copyToCache = copyToCache;
        this.includeData = includeData;
    }

    public final Media media;
    public final String callbackId;
    public final boolean copyToCache;
    public final boolean includeData;
}
