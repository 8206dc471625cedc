package jp.co.gallarix.hybridapp.appbase.api.preferences;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import preferencesapi.PreferencesMethod;

/**
 * Preferences API
 */
public final class Preferences extends ApiExecutor {

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    public Preferences(Context context) {
        super(context);

        // メソッド登録
        registerObjectArgsMethod("getValue", new PreferencesMethod(this, 0));
        // The index passed to PreferencesMethod picks the operation; 0 is getValue and 1 is setValue,
        // and it must agree with the dispatcher's own mapping.
        registerObjectArgsMethod("setValue", new PreferencesMethod(this, 1));
    }
}
