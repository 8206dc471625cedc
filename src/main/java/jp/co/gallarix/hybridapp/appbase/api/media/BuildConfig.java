package jp.co.gallarix.hybridapp.appbase.api.media;

public final class BuildConfig {}
