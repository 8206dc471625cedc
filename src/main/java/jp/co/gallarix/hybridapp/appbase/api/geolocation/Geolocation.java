package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;


/**
 * API for <a href="https://developer.mozilla.org/en-US/docs/Web/API/Geolocation">Geolocation</a> interface of Web API.
 */
public final class Geolocation extends ApiExecutor {

    /**
     * Active watches keyed by the caller-supplied watchId; an entry is removed when its listener
     * stops.
     */
    @NonNull
    public final SparseArray<LocationUpdatesListener> watchListeners = new SparseArray();
    @Nullable
    public LocationManager locationManager;

// Constructors/Destructor

    public Geolocation(final Context context) {
        super(context);
        // locationManager stays null if the service is unavailable, and later calls use it without
        // a null check.
        final Object locationManager = context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager instanceof LocationManager) {
            this.locationManager = (LocationManager)locationManager;
        }
        // Register Methods
        final String[] preferredPermissions = new String[] {
          getLocationPermission(),
        };
        registerNoArgMethod("getAuthorizationStatus", new GeolocationMethod(this, 0));
        registerNoArgMethod("requestAuthorization", new GeolocationMethod(this, 1));
        registerMethod("getCurrentPosition", new GeolocationMethod(this, 2), preferredPermissions);
        registerMethod("watchPosition", new GeolocationMethod(this, 3), preferredPermissions);
        registerObjectArgsMethod("clearWatch", new GeolocationMethod(this, 4));
    }

// Implementation

    public final int checkPermission() {
        // Assumes the context is an Activity; any other context fails this cast.
        final Activity activity = (Activity)context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasManifestPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        final String requiredPermission = getLocationPermission();
        // Status codes: 5 when the manifest declares no location permission, 0 granted, 1 when a
        // rationale should be shown, 4 otherwise.
        return null == requiredPermission ? 5 :
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, requiredPermission) ? 0 :
            ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermission) ? 1 : 4;
    }

    @Nullable
    public final String getLocationPermission() {
        // Fine location is preferred over coarse; null means neither is declared in the manifest.
        final boolean coarsePermission =
            hasManifestPermission("android.permission.ACCESS_COARSE_LOCATION");
        final boolean finePermission =
            hasManifestPermission("android.permission.ACCESS_FINE_LOCATION");
        return finePermission ? "android.permission.ACCESS_FINE_LOCATION" :
            coarsePermission ? "android.permission.ACCESS_COARSE_LOCATION" : null;
    }

//// ApiExecutor

    @Override
    public final void onPause() {
        // Force all the unfinished watch operation tasks to stop
        final SparseArray<LocationUpdatesListener> watchListeners = this.watchListeners;
        // stop() removes the entry from watchListeners during this loop, so it runs from the
        // last index down.
        for (int listenerIndex = watchListeners.size() - 1;
            listenerIndex >= 0;
            --listenerIndex) {
            final LocationUpdatesListener listener = watchListeners.valueAt(listenerIndex);
            if (listener != null) {
                listener.stop();
            }
        }
        // Clears whatever entries the loop left behind.
        watchListeners.clear();
    }

    @Override
    public final void onResume() {
        // Force all the unfinished watch operation tasks to stop when resume the application
        onPause();
    }

    @Override
    public final void onSessionPause() {}

    @Override
    public final void shutdown() {
        // A destroyed executor ends its watches, so their location updates and time-outs stop.
        onPause();
        super.shutdown();
    }

// Implementation

    @NonNull
    public static HashMap toPositionMap(@NonNull final Location location) {
        // Create position.coords entity from location
        final HashMap coords = new HashMap();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("altitude", location.getAltitude());
        coords.put("accuracy", location.getAccuracy());
        // altitudeAccuracy is the vertical accuracy where the location has one, else unknown.
        coords.put("altitudeAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : null);
        coords.put("heading", location.getBearing());
        coords.put("speed", location.getSpeed());
        // Create position entity from coords and location
        final HashMap position = new HashMap();
        position.put("coords", coords);
        final Date positionTime = new Date(location.getTime());
        // Location time is epoch milliseconds, formatted with the shared JSON date format.
        position.put("timestamp", JSONUtilities.dateFormat.format(positionTime));
        // Return position
        return position;
    }

// Inner Classes

    // for watchPosition()
    public class LocationUpdatesListener implements LocationListener {

        // Fields

        @Nullable
        public String callbackId;
        public final int watchId;
        @NonNull
        public final TimeoutHandler timeoutHandler;

        // Methods

        public final void stop() {
            // Unassign any references to this object
            // Message 100 is the timeout; removing it first stops a pending timeout from calling
            // stop() a second time.
            timeoutHandler.removeMessages(100);
            locationManager.removeUpdates(this);
            // Drops the map entry so clearWatch cannot find this watch again.
            watchListeners.remove(watchId);
            // Send 'stop' event to the interface
            final HashMap args = new HashMap();
            args.put("watchId", watchId);
            // The page is notified with the watchId whenever a watch ends, whether by timeout,
            // clearWatch or lifecycle.
            callJs("onWatchStop", args);
        }

        // LocationListener

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            //  NOP
        }

        @Override
        public final void onProviderEnabled(String provider) {
            //  NOP
        }

        @Override
        public final void onProviderDisabled(String provider) {
            //  NOP
        }

        @Override
        public final void onLocationChanged(@NonNull Location location) {
            // Cancel any time out
            timeoutHandler.removeMessages(100);
            // Clearing callbackId means a later timeout reports no error, since the first fix has
            // arrived.
            callbackId = null;
            // Report the position
            final HashMap args = new HashMap();
            args.put("watchId", watchId);
            args.put("position", toPositionMap(location));
            Geolocation.this.callJs("onWatchPosition", args);
        }

        // Constructors/Destructor

        public LocationUpdatesListener(@Nullable String callbackId, int watchId, @NonNull Looper looper, long timeout) {
            this.callbackId = callbackId;
            this.watchId = watchId;
            timeoutHandler = new TimeoutHandler(looper);
            // Timeout is in milliseconds; with the default Long.MAX_VALUE / 2 it practically never
            // fires (Long.MAX_VALUE would overflow the handler's uptime sum and fire at once).
            timeoutHandler.sendEmptyMessageDelayed(100, timeout);
        }

        // Inner Classes

        public class TimeoutHandler extends Handler {

            @Override
            public final void handleMessage(@NonNull Message message) {
                switch (message.what) {
                  // On timeout the error goes to the caller only once, and the watch is stopped
                  // whatever happens.
                  case 100:  // When Location Timed Out
                    // Handle the first callback timed out
                    final String callbackId = LocationUpdatesListener.this.callbackId;
                    if (null != callbackId) {
                        reportError(1002, callbackId);
                        LocationUpdatesListener.this.callbackId = null;
                    }
                    break;
                  default:
                    // Unknown messages return before the stop() below, so only message 100 ends
                    // the watch.
                    return;
                }
                // Remove the watch listener
                LocationUpdatesListener.this.stop();
            }
            // Constructors/Destructor

            public TimeoutHandler(@NonNull Looper looper) {
                super(looper);
            }
        }

    }

    // for getCurrentPosition()
    public class SingleUpdateListener implements LocationListener {

        @Nullable
        public final String callbackId;
        @NonNull
        public final Handler handler;

        // Constructors/Destructor
        public SingleUpdateListener(@Nullable String callbackId, @NonNull Looper looper, long timeout) {
            this.callbackId = callbackId;
            handler = new Handler(looper);
            // Report a time out unless the request is answered in time
            final Runnable task = () -> {
                reportError(1002, callbackId);
                // Remove update listening
                locationManager.removeUpdates(this);
            };
            handler.postDelayed(task, timeout);
        }

        // LocationListener

        @Override
        public final void onLocationChanged(@NonNull Location location) {
            // The request is answered, so its time out is dropped
            handler.removeCallbacksAndMessages(null);
            final Object[] args = {
              Geolocation.this.toPositionMap(location)
            };
            // The first fix answers the callback, then updates are removed so this listener fires
            // at most once.
            Geolocation.this.fireEvent(callbackId, args);
            // Remove update listening
            Geolocation.this.locationManager.removeUpdates(this);
        }

        // (ignore)

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            //  NOP
        }

        @Override
        public final void onProviderEnabled(String provider) {
            //  NOP
        }

        @Override
        public final void onProviderDisabled(String provider) {
            //  NOP
        }

    }

}
