package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import g2.a_2;
import g2.b_2;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.PlayServicesCancelListener;

import p1.d;
import p1.e_2;
import p1.i_2;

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
        // 静的フィールドを参照してクラスを初期化します
        e_2 staticInstance = a_2.a;
        // Checked before any work starts, so a bad call fails synchronously instead of inside the
        // background task.
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        // Comparing loopers enforces main-thread use; the task below is started from here and
        // reports back through the wrapper.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called on the UI thread");
        }
        new b_2(context, installerListener).execute(new Void[0]);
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
        d.d.d(activity, errorCode, 1000, cancelListener);
    }

    /**
     * セキュリティプロバイダアップデートリスナーの内部実装です。
     */
    public class InstallerListener implements a_2.a_3 {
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
        public final void a() {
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
        public final void b(int resultCode, Intent intent) {
            // 静的フィールドを参照してクラスを初期化します
            Object staticValue = d.c;
            AtomicBoolean staticFlag = i_2.a;
            // Only result codes 1, 2, 3 and 9 count as recoverable; every other code, including
            // unknown ones, goes to onFailure.
            boolean isRecoverable = resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 9;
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
