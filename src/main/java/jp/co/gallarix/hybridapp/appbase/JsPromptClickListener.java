/*
 * Confirms a pending JavaScript prompt with the text typed in the given EditText when the dialog
 * button is clicked.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/** Positive listener for WebChromeClient.onJsPrompt: confirms with the entered text. */
public final class JsPromptClickListener implements DialogInterface.OnClickListener {

    public final JsPromptResult result;
    public final EditText input;

    public JsPromptClickListener(JsPromptResult result, EditText input) {
        this.result = result;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Read at click time, so edits made while the dialog was open are included; an empty field
        // confirms an empty string.
        String text = input.getText().toString();
        result.confirm(text);
    }
}
