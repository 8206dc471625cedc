package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Google Play Servicesプラグインのインタフェースです。
 */
public interface IGooglePlayServicesPlugin extends IPluginBase {
    /**
     * セキュリティプロバイダのアップデートを行います。
     * @param context コンテキスト
     * @param listener 成功したか失敗したか受け取るためのリスナー
     */
    void installSecurityProvider(Context context, SecurityProviderUpdateListener listener);
}
