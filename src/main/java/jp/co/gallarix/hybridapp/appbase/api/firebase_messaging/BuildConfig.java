package jp.co.gallarix.hybridapp.appbase.api.firebase_messaging;

public final class BuildConfig {
}
