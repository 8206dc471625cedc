/*
 * Carries out the geolocation requests that Geolocation registers. Each instance holds the
 * executor and a selector number, and both entry points switch on that number. invokeWithName
 * answers the authorization calls from checkPermission, asking the user through requestPermissions
 * when the status is 4. invokeWithArgs validates JSON options, checks permission and whether
 * location is enabled, builds location Criteria and registers a single-update or repeating
 * listener on the main looper. Repeating listeners are kept in Geolocation.watchListeners by
 * watchId, where clearWatch finds and stops them; results and errors go back through fireEvent and
 * reportError with the caller's callback id.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.location.Criteria;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.location.LocationManagerCompat;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;


import org.json.JSONException;
import org.json.JSONObject;


public final class GeolocationMethod implements
  // NoArgMethod
  ApiExecutor.NoArgMethod,
  // ObjectArgsMethod
  ApiExecutor.ObjectArgsMethod {

// Fields

    public final int selector;
    @NonNull
    public final Geolocation geolocation;

// Methods

    @Override
    public final void invokeWithName(final String callbackId) {
        // Selector 0 returns the status code; every other selector reaches the default branch,
        // where requestAuthorization (selector 1) lands.
        switch (selector) {
          // [NoArg] getAuthorizationStatus:
          case 0: {
            // The result is the raw checkPermission status: 0 when granted, 1 or 4 when not
            // granted, 5 when the manifest declares no location permission.
            geolocation.fireEvent(callbackId, geolocation.checkPermission());
            break;
          }
          // [NoArg] requestAuthorization:
          default: {
            // Check authorization if it was able to proceed
            final Geolocation self = geolocation;
            final int authorizationStatus = self.checkPermission();
            // Request user permission if it was not determined yet.
            if (4 == authorizationStatus) {
              final String preferredPermission = self.getLocationPermission();
              if (null != preferredPermission) {
                self.requestPermissions(new String[] {
                    preferredPermission,
                  }, permissions -> {
                    // Boolean.TRUE.equals treats a missing or null entry in the result map as a
                    // denial.
                    if (Boolean.TRUE.equals(permissions.get(preferredPermission))) {
                      self.fireEvent(callbackId);
                    } else {
                      self.reportError(1000, callbackId);
                    }
                  });
                // The result is delivered later by the callback above, so no event fires here.
                return;
              }
            }
            // Fire 'complete' event which empty arguments it was authorized or report permission error
            if (authorizationStatus == 0) {
              self.fireEvent(callbackId);
            } else {
              self.reportError(1000, callbackId);
            }
            break;
          }
        }
    }

    @Override
    public final void invokeWithArgs(
        final String callbackId,
        @NonNull final JSONObject args) {
        final Geolocation self = geolocation;
        // Selectors 2 and 3 read position options; every other selector is handled as clearWatch.
        switch (selector) {
          // [Obj] getCurrentPosition:
          case 2: {
            final boolean enableHighAccuracy;
            final long timeout;
            final long maximumAge;
            try {
              enableHighAccuracy = JSONUtilities.getBoolean(args, "enableHighAccuracy", false).get();
              // Absent options take the defaults shown, and any parse failure caught below answers
              // with error 1.
              timeout = JSONUtilities.optionalLong(args, "timeout", Long.MAX_VALUE / 2).get();
              maximumAge = JSONUtilities.optionalLong(args, "maximumAge", Long.MAX_VALUE).get();
            } catch (JSONException | NoSuchElementException e) {
              self.reportError(1, callbackId);
              break;
            }
            // A timeout of 0 is accepted here, which schedules the time out immediately, whereas
            // watchPosition rejects 0.
            if (0L > timeout || 0L > maximumAge) {
              self.reportError(1, callbackId);
              break;
            }
            if (0 != self.checkPermission()) {
              self.reportError(1000, callbackId);
              break;
            }
            final LocationManager locationManager = self.locationManager;
            // Location switched off in the system is reported as 1001, separate from the
            // permission error 1000.
            if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
              self.reportError(1001, callbackId);
              break;
            }
            // High accuracy needs the fine location permission
            final boolean finePermission = self.hasManifestPermission("android.permission.ACCESS_FINE_LOCATION");
            // Without the fine permission, enableHighAccuracy is ignored and coarse, medium-power
            // criteria are used.
            final Criteria criteria = new Criteria();
            if (enableHighAccuracy && finePermission) {
              criteria.setAccuracy(Criteria.ACCURACY_FINE);
              criteria.setPowerRequirement(Criteria.POWER_HIGH);
            } else {
              criteria.setAccuracy(Criteria.ACCURACY_COARSE);
              criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            }
            criteria.setSpeedRequired(true);
            criteria.setBearingRequired(true);
            criteria.setAltitudeRequired(true);
            criteria.setCostAllowed(true);
            try {
              final Looper mainLooper = Looper.getMainLooper();
              // The listener posts its own time out on the main looper and removes itself from the
              // manager on the first fix or on time out. A SecurityException from the request maps
              // to error 1000, like a missing permission.
              locationManager.requestSingleUpdate(criteria,
                self.new SingleUpdateListener(callbackId, mainLooper, timeout), mainLooper);
            } catch (SecurityException e) {
              self.reportError(1000, callbackId);
            }
            break;
          }
          // [Obj] watchPosition:
          case 3: {
            final int watchId;
            final boolean enableHighAccuracy;
            final long timeout;
            final long maximumAge;
            final long interval;
            final double distance;
            try {
              watchId = JSONUtilities.requiredInteger("watchId", args).get();
              enableHighAccuracy = JSONUtilities.getBoolean(args, "enableHighAccuracy", false).get();
              timeout = JSONUtilities.optionalLong(args, "timeout", Long.MAX_VALUE / 2).get();
              maximumAge = JSONUtilities.optionalLong(args, "maximumAge", Long.MAX_VALUE).get();
              // Example: {"watchId": 3} alone gives coarse criteria, updates at most every 30000
              // ms with no minimum distance, and a time out that practically never fires.
              interval = JSONUtilities.optionalLong(args, "interval", 30000L).get();
              distance = JSONUtilities.optDouble(args, "distance", 0.0).get();
            } catch (JSONException | NoSuchElementException e) {
              self.reportError(1, callbackId);
              break;
            }
            // Unlike getCurrentPosition, a zero timeout or interval is rejected here. Negative
            // watchIds are rejected, as in clearWatch.
            if (0L >= timeout || 0L > maximumAge || 0L >= interval || 0.0 > distance || watchId < 0) {
              self.reportError(1, callbackId);
              break;
            }
            if (0 != self.checkPermission()) {
              self.reportError(1000, callbackId);
              break;
            }
            if (!LocationManagerCompat.isLocationEnabled(self.locationManager)) {
              self.reportError(1001, callbackId);
              break;
            }
            // High accuracy needs the fine location permission
            final boolean finePermission = self.hasManifestPermission("android.permission.ACCESS_FINE_LOCATION");
            final Criteria criteria = new Criteria();
            if (enableHighAccuracy && finePermission) {
              criteria.setAccuracy(Criteria.ACCURACY_FINE);
              criteria.setPowerRequirement(Criteria.POWER_HIGH);
            } else {
              criteria.setAccuracy(Criteria.ACCURACY_COARSE);
              criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
            }
            criteria.setSpeedRequired(true);
            criteria.setBearingRequired(true);
            criteria.setAltitudeRequired(true);
            criteria.setCostAllowed(true);
            try {
              final Looper mainLooper = Looper.getMainLooper();
              // On time out, the listener reports error 1002 only if no position has arrived yet,
              // then stops itself and sends onWatchStop.
              final Geolocation.LocationUpdatesListener listener = self.new LocationUpdatesListener(callbackId,
                watchId, mainLooper, timeout);
              self.locationManager.requestLocationUpdates(interval, (float)distance, criteria, listener,
                mainLooper);
              // An existing watch with the same watchId is replaced: its updates and time out end,
              // and the watchId goes on with the new watch.
              final Geolocation.LocationUpdatesListener replaced = self.watchListeners.get(watchId);
              // Unlike stop(), this sends no onWatchStop event and leaves the map entry in place,
              // which the put below overwrites with the new listener.
              if (replaced != null) {
                self.locationManager.removeUpdates(replaced);
                replaced.timeoutHandler.removeMessages(100);
              }
              self.watchListeners.put(watchId, listener);
              // The watchId itself is the success result. Positions then arrive through
              // onWatchPosition calls, not through this callback id.
              self.fireEvent(callbackId, watchId);
            } catch (SecurityException e) {
              self.reportError(1000, callbackId);
            }
            break;
          }
          // [Obj] clearWatch:
          default: {
            final int watchId;
            try {
              watchId = JSONUtilities.requiredInteger("watchId", args).get();
            } catch (JSONException | NoSuchElementException e) {
              self.reportError(1, callbackId);
              break;
            }
            // stop() ends updates and the time out, removes the entry and sends onWatchStop; no
            // event fires for this callback id on success. A negative or unknown watchId is
            // answered with error 1 instead.
            if (watchId >= 0) {
              final Geolocation.LocationUpdatesListener listener = self.watchListeners.get(watchId);
              if (listener != null) {
                listener.stop();
                break;
              }
            }
            self.reportError(1, callbackId);
            break;
          }
        }
    }

// Constructors/Destructor

    public GeolocationMethod(
        @NonNull final Geolocation geolocation,
        final int selector) {
        this.selector = selector;
        this.geolocation = geolocation;
    }

}
