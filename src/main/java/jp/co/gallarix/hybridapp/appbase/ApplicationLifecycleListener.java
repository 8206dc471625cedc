/*
 * Callbacks for application start, which receives a Context, and termination.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

public interface ApplicationLifecycleListener {
    void onApplicationCreate(Context context);
    void onApplicationTerminate();
}
