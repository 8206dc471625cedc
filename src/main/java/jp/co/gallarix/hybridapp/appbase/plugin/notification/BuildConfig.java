package jp.co.gallarix.hybridapp.appbase.plugin.notification;

/**
 * 通知プラグインのBuild Configです。
 */
public final class BuildConfig {
}
