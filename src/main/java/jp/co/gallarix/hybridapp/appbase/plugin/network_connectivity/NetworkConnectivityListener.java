package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

/**
 * ネットワークの変化を受け取るためのリスナーです。
 */
public interface NetworkConnectivityListener {
    /**
     * ネットワークが接続されたとき呼び出されます。
     */
    void onAvailable();

    /**
     * ネットワークが失われたとき呼び出されます。
     */
    void onLost();
}
