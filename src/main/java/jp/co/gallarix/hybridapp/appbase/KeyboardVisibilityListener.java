/*
 * On each global layout pass, estimates whether the soft keyboard is showing and publishes the
 * result to the activity's keyboardState.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.view.View;

/** Watches the content view to detect soft-keyboard show/hide and reports it to the activity. */
public final class KeyboardVisibilityListener
        implements android.view.ViewTreeObserver.OnGlobalLayoutListener {

    public final BaseActivity activity;

    public KeyboardVisibilityListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            android.graphics.Rect r = new android.graphics.Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();
            // Counts as shown when the strip hidden below the visible frame exceeds 15% of root
            // height; e.g. height 2000 and r.bottom 1600 give 400 > 300, so shown.
            boolean keyboardShown = (screenHeight - r.bottom) > screenHeight * 0.15f;
            android.view.inputmethod.InputMethodManager im =
                    (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Updates only while an input connection is accepting text; otherwise the previous
            // value is left unchanged.
            if (im != null && im.isActive() && im.isAcceptingText()) {
                activity.keyboardState.setValue(keyboardShown);
            }
        }
    }
}
