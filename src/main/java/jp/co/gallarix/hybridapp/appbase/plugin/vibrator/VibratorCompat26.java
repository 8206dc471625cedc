/*
 * Vibration path for Android 8 (API 26) and up. It reuses the base class's vibrator field but
 * wraps each request in a VibrationEffect built by VibrationEffects before handing it over.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.VibrationEffect;

import jp.co.gallarix.hybridapp.appbase.notification.VibrationEffects;

/**
 * VibratorのAPIをAndroid 8以上に対応させる互換レイヤです。
 */
class VibratorCompat26 extends VibratorCompat {
    /**
     * コンストラクタです。
     *
     * @param context コンテキスト
     */
    public VibratorCompat26(Context context) {
        super(context);
    }

    /**
     * バイブレータを時間で振動させます。
     *
     * @param milliseconds ミリ秒
     */
    @Override
    public final void vibrate(long milliseconds) {
        // The lint suppression covers the API 26 type; VibratorPluginImpl creates this class only
        // when SDK_INT is at least O.
        @SuppressLint("NewApi")
        VibrationEffect vibrationEffect = VibrationEffects.createOneShotEffect(milliseconds);
        this.vibrator.vibrate(vibrationEffect);
    }

    /**
     * バイブレータをパターンで振動させます。
     *
     * @param pattern パターン
     */
    @Override
    public final void vibratePattern(long[] pattern) {
        // The whole timing pattern becomes one waveform effect instead of being passed as a raw
        // array.
        @SuppressLint("NewApi")
        VibrationEffect vibrationEffect = VibrationEffects.createWaveformEffect(pattern);
        this.vibrator.vibrate(vibrationEffect);
    }
}
