/*
 * Base vibration path: it fetches the system vibrator service once at construction and passes
 * duration or pattern calls straight to the older Vibrator methods. VibratorCompat26 overrides
 * both for newer systems.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Vibrator;

/**
 * バイブレータのAndroidバージョン互換レイヤです。
 * 各バージョンの中から対応した処理を呼び出します。
 */
class VibratorCompat {
    /**
     * バイブレータです。
     */
    public final Vibrator vibrator;

    /**
     * コンストラクタです。
     *
     * @param context コンテキスト
     */
    public VibratorCompat(Context context) {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * バイブレータを時間で振動させます。
     *
     * @param milliseconds ミリ秒
     */
    public void vibrate(long milliseconds) {
        this.vibrator.vibrate(milliseconds);
    }

    /**
     * バイブレータをパターンで振動させます。
     *
     * @param pattern パターン
     */
    public void vibratePattern(long[] pattern) {
        // A repeat index of -1 plays the pattern once without looping.
        this.vibrator.vibrate(pattern, -1);
    }
}
