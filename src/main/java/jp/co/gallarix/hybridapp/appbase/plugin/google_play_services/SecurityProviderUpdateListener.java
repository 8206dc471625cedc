package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * アップデートが失敗または成功に至ったことを受け取るためのリスナーです。
 */
public interface SecurityProviderUpdateListener {
    /**
     * アップデートが失敗したとき呼び出されます。
     */
    void onFailure();

    /**
     * アップデートが成功したとき呼び出されます。
     */
    void onSuccess();

    /**
     * 回復可能なエラーが発生したとき呼び出されます。
     * @param plugin インスタンス
     * @param errorCode エラーコード
     */
    void onRecoverableError(GooglePlayServicesPluginImpl plugin, int errorCode);
}
