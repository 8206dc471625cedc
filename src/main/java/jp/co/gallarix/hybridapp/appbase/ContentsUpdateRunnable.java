/*
 * Holds an activity and a URL so that showing the contents fragment for that URL can be deferred
 * as a Runnable; run makes only that one call.
 */
package jp.co.gallarix.hybridapp.appbase;

/** Loads the updated contents on the activity. */
public final class ContentsUpdateRunnable implements Runnable {

    public final BaseActivity activity;
    public final String url;

    public ContentsUpdateRunnable(BaseActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        activity.showContentsFragment(url);
    }
}
