package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

/**
 * Network ConnectivityプラグインのBuild Configです。
 */
public final class BuildConfig {
}
