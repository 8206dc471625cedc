package jp.co.gallarix.hybridapp.appbase;

public final class BuildConfig {
}
