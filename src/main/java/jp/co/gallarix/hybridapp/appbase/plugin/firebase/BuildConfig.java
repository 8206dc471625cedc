package jp.co.gallarix.hybridapp.appbase.plugin.firebase;

public final class BuildConfig {
}
