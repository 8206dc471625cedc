package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Vibratorプラグインのインターフェースです。
 */
public interface IVibratorPlugin extends IPluginBase {
    /**
     * バイブレータを振動させます。
     *
     * @param milliseconds 振動させるミリ秒数
     */
    void vibrate(long milliseconds);

    /**
     * バイブレータをパターンに則って振動させます。
     *
     * @param pattern 振動の時間パターン
     */
    void vibratePattern(long[] pattern);
}
