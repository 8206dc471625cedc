package jp.co.gallarix.hybridapp.appbase.api.media;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Receives the picker result and resolves with the media info of every chosen item, in selection
 * order.
 */
class Media$1 implements ApiExecutor.ActivityResultCallback {

    @Override
    public final void onLaunched() {}

    @Override
    public final void onResult(Intent data) {
        Media media = this.media;
        ArrayList<Map<String, Object>> resultJSON = new ArrayList<Map<String, Object>>();
        if (data != null) {
            Uri pickUri = data.getData();
            boolean writeCacheFile = this.copyToCache;
            boolean readData = this.includeData;
            // When data URI is absent, the items are read from ClipData. Otherwise only the single
            // data URI is read.
            if (pickUri == null) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    int count = clipData.getItemCount();
                    for (int index = 0; index < count ; ++index) {
                        ClipData.Item item = clipData.getItemAt(index);
                        Uri uri = item.getUri();
                        Map<String, Object> info = media.readMediaInfo(uri, writeCacheFile, readData);
                        resultJSON.add(info);
                    }
                }
            } else {
                Map<String, Object> info = media.readMediaInfo(pickUri, writeCacheFile, readData);
                resultJSON.add(info);
            }
        }
        // A null intent resolves with an empty list. The list is always wrapped in a one-element
        // array.
        media.fireEvent(callbackId, new Object[] {resultJSON});
    }

    @Override
    public final void onCancelled() {
        // Cancelling the picker is reported as error 1000.
        media.reportError(1000, callbackId);
    }

    public Media$1(Media executor, String callbackId, boolean copyToCache, boolean includeData) {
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
