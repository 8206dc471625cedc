package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Network Connectivityプラグインのインターフェースです。
 */
public interface INetworkConnectivityPlugin extends IPluginBase {

    /**
     * リスナーを削除します。
     *
     * @param listener リスナー
     */
    void removeListener(NetworkConnectivityListener listener);

    /**
     * リスナーを追加します。
     *
     * @param listener リスナー
     */
    void addListener(NetworkConnectivityListener listener);

    /**
     * Network Connectivityプラグインのコネクションタイプです。
     */
    enum ConnectionType {
        /**
         * 3G/4G/5Gなどの携帯回線網で接続された状態です。
         */
        CELLULAR,

        /**
         * Wi-Fiネットワークで接続された状態です。
         */
        WIFI,

        /**
         * インターネットへの接続がない状態です。
         */
        NONE,

        /**
         * 不明なネットワークです。
         */
        UNKNOWN,
    }
}
