/*
 * Routes results from activity-result launchers to the one-shot handler stored on the lifecycle
 * observer, using kind to pick between an ActivityResult and a permissions map. After a handler
 * runs, its field is cleared. Each stored handler therefore gets at most one result, and a result
 * that arrives with no handler stored is dropped.
 */
package jp.co.gallarix.hybridapp.appbase;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * Forwards activity/permission results to the currently registered one-shot handler.
 */
@SuppressWarnings("rawtypes")
public final class ActivityResultDispatcher
        implements ActivityResultCallback {

    /** 0 = ActivityResult, other = permissions result map. */
    public final int kind;
    public final ContentsFragment.MyLifeCycleObserver observer;

    public ActivityResultDispatcher(ContentsFragment.MyLifeCycleObserver observer, int kind) {
        this.kind = kind;
        this.observer = observer;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                ActivityResult ar = (ActivityResult) result;
                ContentsFragment.OnActivityResultHandler h = observer.activityResultHandler;
                if (h != null) {
                    h.onActivityResult(ar);
                    // Cleared only after the call returns, so a handler that stores a new handler
                    // while it runs would have that new one wiped here.
                    observer.activityResultHandler = null;
                }
                break;
            }

            default: {
                Map results = (Map) result;
                ContentsFragment.OnRequestPermissionsResultHandler h = observer.permissionResultHandler;
                if (h != null) {
                    h.onPermissionsResult(results);
                    observer.permissionResultHandler = null;
                }
                break;
            }
        }
    }
}
