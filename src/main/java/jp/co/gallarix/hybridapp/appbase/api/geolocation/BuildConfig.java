package jp.co.gallarix.hybridapp.appbase.api.geolocation;

public final class BuildConfig {
}
