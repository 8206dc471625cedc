package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

/**
 * VibratorプラグインのBuild Configです。
 */
public final class BuildConfig {
}
