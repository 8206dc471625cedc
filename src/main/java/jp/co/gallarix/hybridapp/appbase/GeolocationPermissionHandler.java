package jp.co.gallarix.hybridapp.appbase;

import android.webkit.GeolocationPermissions;

import java.util.Map;

/**
 * OnRequestPermissionsResultHandler for geolocation: resolves the geolocation callback with the
 * FINE permission state once the runtime permission request completes.
 */
public final class GeolocationPermissionHandler implements ContentsFragment.OnRequestPermissionsResultHandler {

    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeolocationPermissionHandler(String origin, android.webkit.GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onPermissionsResult(Map<String, Boolean> result) {
        // A missing entry counts as denied.
        Boolean fine = result.get("android.permission.ACCESS_FINE_LOCATION");
        // The last argument false means the decision is not remembered for later requests.
        callback.invoke(origin, fine != null && fine.booleanValue(), false);
    }
}
