package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.PlayServicesCancelListener;

/**
 * Google Play Servicesプラグインの実装クラスです。
 */
public class GooglePlayServicesPluginImpl implements IGooglePlayServicesPlugin {
    /**
     * セキュリティプロバイダのアップデートを行います。
     * @param context コンテキスト
     * @param listener 成功したか失敗したか受け取るためのリスナー
     */
    @Override
    public final void installSecurityProvider(Context context, SecurityProviderUpdateListener listener) {
        // The wrapper is created before the checks, so a null listener is accepted here and only
        // skipped when a result arrives.
        InstallerListener installerListener = new InstallerListener(listener);
        // Must be called on the UI thread with a context; the installer reports back through the
        // wrapper.
        ProviderInstaller.installIfNeededAsync(context, installerListener);
    }

    /**
     * セキュリティプロバイダ更新エラーのためのダイアログ表示を行います。
     * リクエストコードには1000を使用します。
     *
     * @param activity アクティビティ
     * @param errorCode セキュリティプロバイダ更新時のエラーコード
     * @param cancelListener ダイアログのキャンセルを検知するリスナ
     */
    public final void showErrorDialog(Activity activity, int errorCode, PlayServicesCancelListener cancelListener){
        // Request code 1000 is the value the caller must match when handling the dialog's activity
        // result.
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, errorCode, 1000, cancelListener);
    }

    /**
     * セキュリティプロバイダアップデートリスナーの内部実装です。
     */
    public class InstallerListener implements ProviderInstaller.ProviderInstallListener {
        /**
         * セキュリティプロバイダアップデートリスナーです。
         */
        public final SecurityProviderUpdateListener listener;

        /**
         * インストーラリスナーのコンストラクタです。
         *
         * @param listener セキュリティプロバイダアップデートリスナー
         */
        public InstallerListener(SecurityProviderUpdateListener listener) {
            this.listener = listener;
        }

        /**
         * アップデートに成功した場合に呼び出されます。
         */
        @Override
        public final void onProviderInstalled() {
            if (this.listener != null) {
                this.listener.onSuccess();
            }
        }

        /**
         * アップデートに失敗した場合に呼び出されます。
         *
         * @param resultCode リザルトコード
         * @param intent インテント
         */
        @Override
        public final void onProviderInstallFailed(int resultCode, Intent intent) {
            // Only codes the user can resolve (1, 2, 3 and 9) count as recoverable; every other code,
            // including unknown ones, goes to onFailure.
            boolean isRecoverable = GoogleApiAvailability.getInstance().isUserResolvableError(resultCode);
            if (isRecoverable) {
                if (this.listener != null) {
                    // The outer plugin is passed so the listener can call showErrorDialog with
                    // this code.
                    this.listener.onRecoverableError(GooglePlayServicesPluginImpl.this, resultCode);
                }
            } else {
                if (this.listener != null) {
                    this.listener.onFailure();
                }
            }
        }
    }

    /**
     * アタッチ時に呼ばれます。
     *
     * @param app アプリケーションクラスのインスタンス
     */
    @Override
    public final void attach(BaseApplication app) {

    }

    /**
     * デタッチ時に呼ばれます。
     *
     * @param app アプリケーションクラスのインスタンス
     */
    @Override
    public final void detach(BaseApplication app) {

    }
}
