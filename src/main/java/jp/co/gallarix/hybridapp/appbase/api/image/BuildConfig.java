package jp.co.gallarix.hybridapp.appbase.api.image;

public final class BuildConfig {
}
