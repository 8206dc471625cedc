/*
 * Handles cancellation of the Google Play services dialog by extracting the activity's contents,
 * so startup continues instead of stopping.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;

import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.GooglePlayServicesPluginImpl;
import jp.co.gallarix.hybridapp.appbase.plugin.google_play_services.IGooglePlayServicesPlugin;

/**
 * Cancel handler for the Google Play services dialog: continues with the activity's contents.
 */
public final class PlayServicesCancelListener implements DialogInterface.OnCancelListener {

    public final BaseActivity activity;

    public final IGooglePlayServicesPlugin plugin;

    public PlayServicesCancelListener(BaseActivity activity, GooglePlayServicesPluginImpl plugin) {
        this.activity = activity;
        this.plugin = plugin;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The dialog being cancelled still leads into contents extraction, so the app goes on to
        // load its contents.
        activity.extractContents();
    }
}
