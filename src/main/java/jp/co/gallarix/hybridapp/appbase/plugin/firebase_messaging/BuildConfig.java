package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

public final class BuildConfig {
}
