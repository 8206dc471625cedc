/*
 * Adapts the bridge's script-result, permission and activity-result callbacks into one object
 * whose kind decides how callback is cast and used.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;

import java.util.Map;

import androidx.activity.result.ActivityResult;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;

// kind 0: script call result, 1: bridge permission request,
// 2: executor permission request, 3: activity result
public final class CallbackAdapter
        implements ApiBridge.CallbackResult, ContentsFragment.OnRequestPermissionsResultHandler,
                   ContentsFragment.OnActivityResultHandler {
    public final int kind;
    public final Object callback;

    @Override
    public final void onPermissionsResult(final Map permissions) {
        switch (this.kind) {
            case 1: {
                ApiBridge bridge = (ApiBridge)this.callback;
                bridge.flushPending(false);
                return;
            }
            default: {
                ApiExecutor.RequestPermissionResultCallback callback =
                        (ApiExecutor.RequestPermissionResultCallback)this.callback;
                if (callback != null) {
                    callback.onResult(permissions);
                }
                return;
            }
        }
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        ApiExecutor.ActivityResultCallback callback = (ApiExecutor.ActivityResultCallback)this.callback;
        if (result.getResultCode() == Activity.RESULT_OK) {
            callback.onResult(result.getData());
        } else {
            callback.onCancelled();
        }
    }

    public CallbackAdapter(final int kind, final Object callback) {
        this.kind = kind;
        this.callback = callback;
    }

    // Script call results are ignored, whatever the page's function returns.
    @Override
    public final void onResult(Object arg) {
    }
}
