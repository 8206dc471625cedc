/*
 * Tracks Internet-capable cellular, Wi-Fi or Ethernet networks through one ConnectivityManager
 * callback and passes their arrival and loss on to registered listeners. attach registers
 * networkCallback and detach unregisters that same object, so detach belongs after a successful
 * attach. The callback rebuilds the public IPv4 and IPv6 address lists whenever link properties
 * change and empties them when the network is lost. Listeners live in a synchronized list whose
 * lock is shared by addListener, removeListener and the notification loops.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * Network Connectivityプラグインの実装クラスです。
 */
public class NetworkConnectivityPluginImpl implements INetworkConnectivityPlugin {
    /**
     * IPv4アドレスの一覧です。
     */
    public final ArrayList<String> ipv4Addresses = new ArrayList<>();

    /**
     * IPv6アドレスの一覧です。
     */
    public final ArrayList<String> ipv6Addresses = new ArrayList<>();

    /**
     * コネクティビティを受け取るコールバックです。
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager
            .NetworkCallback() {

        /**
         * リンクプロパティーが変更された時に呼ばれます。
         *
         * @param network ネットワーク
         * @param linkProperties リンクプロパティー
         */
        @Override
        public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            // Both lists are emptied first so that addresses from the previous link state never
            // linger; link properties with no addresses leave both lists empty.
            ipv6Addresses.clear();
            ipv4Addresses.clear();
            // IPアドレス変更の通知がきたらIPリストの再取得を行う
            for (LinkAddress address : linkProperties.getLinkAddresses()) {
                InetAddress inetAddress = address.getAddress();
                // Addresses that are neither Inet4Address nor Inet6Address are skipped.
                if (inetAddress instanceof Inet4Address) {
                    Inet4Address inet4Address = (Inet4Address) inetAddress;
                    ipv4Addresses.add(inet4Address.getHostAddress());
                } else if (inetAddress instanceof Inet6Address) {
                    Inet6Address inet6Address = (Inet6Address) inetAddress;
                    ipv6Addresses.add(inet6Address.getHostAddress());
                }
            }
        }

        /**
         * 変更があった時に呼ばれます。
         * 判定したトランスポートの種類は利用していません。
         *
         * @param network ネットワーク
         * @param networkCapabilities ネットワーク機能
         */
        @Override
        public final void onCapabilitiesChanged(Network network, NetworkCapabilities
                networkCapabilities) {
            // The checks run cellular first, then Wi-Fi, then Ethernet, so a network with several
            // transports matches only the first; no branch changes any state.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            }
        }

        /**
         * ネットワークが接続された場合に呼ばれます。
         *
         * @param network ネットワーク
         */
        @Override
        public final void onAvailable(Network network) {
            // Runs on the ConnectivityManager callback thread, not the UI thread. The list's own
            // lock is held while iterating, so addListener and removeListener wait for the loop.
            synchronized (listeners) {
                // Because the lock is reentrant, a listener that calls addListener or
                // removeListener from inside this loop changes the list mid-iteration, which the
                // for-each iterator rejects with ConcurrentModificationException.
                for (NetworkConnectivityListener listener : listeners) {
                    listener.onAvailable();
                }
            }
        }

        /**
         * ネットワーク喪失が迫っている場合に呼ばれます。
         *
         * @param network ネットワーク
         * @param maxMsToLive 接続持続時間
         */
        @Override
        public final void onLosing(Network network, int maxMsToLive) {
        }

        /**
         * ネットワークが喪失した場合に呼ばれます。
         *
         * @param network ネットワーク
         */
        @Override
        public final void onLost(Network network) {
            // Addresses are cleared before listeners are told, so onLost handlers already see
            // empty lists.
            ipv4Addresses.clear();
            ipv6Addresses.clear();

            synchronized (listeners) {
                for (NetworkConnectivityListener listener : listeners) {
                    listener.onLost();
                }
            }
        }

        /**
         * ネットワークが利用不可能であった場合呼ばれます。
         */
        @Override
        public final void onUnavailable() {
        }
    };

    /**
     * リスナーです。
     */
    public final List<NetworkConnectivityListener> listeners = Collections.synchronizedList(new
            ArrayList<NetworkConnectivityListener>());

    /**
     * インスタンスを生成します。
     */
    public NetworkConnectivityPluginImpl() {
    }

    /**
     * アタッチ時に呼ばれます。
     *
     * @param app アプリケーションクラスのインスタンス
     */
    @Override
    public final void attach(BaseApplication app) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the plugin stays unregistered, and listeners are never
        // notified.
        if (connectivityManager == null) {
            return;
        }

        /**
         * ネットワークのコールバックを登録します。
         */
        connectivityManager.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                        .build(), networkCallback
        );
    }

    /**
     * デタッチ時に呼ばれます。
     *
     * @param app アプリケーションクラスのインスタンス
     */
    @Override
    public final void detach(BaseApplication app) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        // Android throws IllegalArgumentException when asked to unregister a callback that is not
        // registered, so this needs a prior attach that got past its null check.
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    public final void addListener(NetworkConnectivityListener listener) {
        // Collections.synchronizedList locks on the list itself, so this block shares the monitor
        // used by the callback loops. Duplicates are kept: adding one listener twice notifies it
        // twice per event.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public final void removeListener(NetworkConnectivityListener listener) {
        synchronized (listeners) {
            // List.remove drops only the first equal entry, so a listener added twice needs two
            // removals.
            listeners.remove(listener);
        }
    }
}
