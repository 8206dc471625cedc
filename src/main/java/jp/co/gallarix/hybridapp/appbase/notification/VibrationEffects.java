/*
 * Wraps VibrationEffect factories to give either a one-shot pulse of the given milliseconds at
 * default amplitude or a waveform from a timing array. VibrationEffect needs Android O or later.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.os.VibrationEffect;

public final class VibrationEffects {
    public static VibrationEffect createOneShotEffect(long duration) {
        return VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static VibrationEffect createWaveformEffect(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
