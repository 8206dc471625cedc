/*
 * Adds or clears one window flag on the activity when run. Mode 0 targets FLAG_SECURE, which
 * blocks screenshots and display on non-secure screens; any other mode targets
 * FLAG_KEEP_SCREEN_ON. The enabled field chooses between adding and clearing the flag.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/** Sets/clears a window flag. mode 0 → FLAG_SECURE, other modes → FLAG_KEEP_SCREEN_ON. */
public final class WindowFlagSetter implements Runnable {

    public final Activity activity;
    public final boolean enabled;
    /** 0 = FLAG_SECURE, other = FLAG_KEEP_SCREEN_ON. */
    public final int mode;

    public WindowFlagSetter(Activity activity, boolean enabled, int mode) {
        this.activity = activity;
        this.enabled = enabled;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Window flags should be changed on the UI thread, so callers post this runnable
                // there.
                Window window = activity.getWindow();
                if (enabled) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                break;
            }
            default: {
                Window window = activity.getWindow();
                if (enabled) {
                    // Keeping the screen on lasts only while this window is visible; clearing the
                    // flag lets the normal screen timeout resume.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            }
        }
    }
}
