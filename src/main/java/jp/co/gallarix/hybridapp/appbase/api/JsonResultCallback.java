/*
 * Parses the JSON text that evaluateJavascript hands back and passes the parsed value to the
 * wrapped callback.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

public final class JsonResultCallback implements ValueCallback {
    public final ApiBridge.CallbackResult callback;

    @Override
    public final void onReceiveValue(final Object value) {
        Object result = JSONUtilities.parse((String)value);
        this.callback.onResult(result);
    }

    /**
     * Only a CallbackAdapter is accepted, so every parsed result ends in its onResult.
     */
    public JsonResultCallback(final CallbackAdapter callback) {
        this.callback = callback;
    }
}
