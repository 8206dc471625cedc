package jp.co.gallarix.hybridapp;

public final class BuildConfig {
}
