package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.Intent;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Result callback that reports true to the caller when the launched activity returns a result,
 * and false when it is cancelled.
 */
class AlarmSettingsResultCallback implements ApiExecutor.ActivityResultCallback {
    @NonNull
    public final LocalNotification notification;
    @NonNull
    public final String callbackId;

    public AlarmSettingsResultCallback(@NonNull LocalNotification notification, @NonNull String callbackId) {
        this.notification = notification;
        this.callbackId = callbackId;
    }

    /**
     * Launching sends nothing; only the return from settings answers.
     */
    @Override
    public final void onLaunched() {
    }

    @Override
    public final void onResult(@NonNull Intent result) {
        // True means only that settings returned. Permission is not checked again here.
        notification.fireEvent(callbackId, true);
    }

    @Override
    public final void onCancelled() {
        notification.fireEvent(callbackId, false);
    }

}
