package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

/**
 * Google Play ServicesプラグインのBuild Configです。
 */
public final class BuildConfig {
}
