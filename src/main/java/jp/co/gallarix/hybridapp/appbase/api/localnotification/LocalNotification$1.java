package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Intent;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Result callback that reports true to the alert id when the launched activity returns a result,
 * and false when it is cancelled.
 */
class LocalNotification$1 implements ApiExecutor.ActivityResultCallback {
    @NonNull
    public final LocalNotification notification;
    @NonNull
    public final String alertId;

    public LocalNotification$1(@NonNull LocalNotification $notification, @NonNull String $alertId) {
        notification = $notification;
        alertId = $alertId;
    }

    @Override
    public final void onLaunched() {
    }

    @Override
    public final void onResult(@NonNull Intent result) {
        notification.fireEvent(alertId, true);
    }

    @Override
    public final void onCancelled() {
        notification.fireEvent(alertId, false);
    }

}
