/*
 * Vibrator plugin that picks a compatibility layer at attach time and forwards both vibrate calls
 * to it. attach must run first, because compat stays null until then.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.os.Build;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * Vibratorプラグインの実装クラスです。
 */
public class VibratorPluginImpl implements IVibratorPlugin {
    /**
     * 互換レイヤです。
     */
    public VibratorCompat compat;

    /**
     * 振動をパターンで行います。
     *
     * @param pattern 時間の単位のパターンです
     */
    @Override
    public final void vibratePattern(long[] pattern) {
        this.compat.vibratePattern(pattern);
    }

    /**
     * 振動を1回時間で行います。
     *
     * @param milliseconds ミリ秒で終了時間を指定します
     */
    @Override
    public final void vibrate(long milliseconds) {
        this.compat.vibrate(milliseconds);
    }

    /**
     * アタッチ時に呼ばれます。
     *
     * @param app Applicationクラスのインスタンス
     */
    @Override
    public final void attach(BaseApplication app) {
        // On API 26 (O) or higher, VibratorCompat26 sends VibrationEffect objects; below that, the
        // base class uses the older duration and pattern calls.
        this.compat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new VibratorCompat26(app) : new VibratorCompat(app);
    }

    /**
     * デタッチ時に呼ばれます。
     *
     * @param app Applicationクラスのインスタンス
     */
    @Override
    public final void detach(BaseApplication app) {

    }
}
