package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Single positive/negative listener for WebChromeClient JS dialogs (alert / confirm / prompt).
 * mode 0 = alert confirm, 1 = confirm cancel, 2 = confirm confirm, other = prompt cancel.
 */
public final class JsResultClickListener implements DialogInterface.OnClickListener {

    /** 0 = alert confirm, 1 = confirm cancel, 2 = confirm confirm, other = prompt cancel. */
    public final int mode;
    public final JsResult result;

    public JsResultClickListener(JsResult result, int mode) {
        this.mode = mode;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 3 and above expect a JsPromptResult; otherwise the cast throws.
        switch (mode) {
            case 0:
                result.confirm();
                break;
            case 1:
                // Cancel makes a JavaScript confirm() return false.
                result.cancel();
                break;
            case 2:
                result.confirm();
                break;
            default:
                ((JsPromptResult) result).cancel();
                break;
        }
    }
}
