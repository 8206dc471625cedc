package jp.co.gallarix.hybridapp.appbase;

/** Loads the updated contents on the activity. */
public final class ContentsUpdateRunnable implements Runnable {

    public final ContentsUpdateCallback callback;
    public final String url;

    public ContentsUpdateRunnable(ContentsUpdateCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public final void run() {
        ContentsUpdateCallback callback = this.callback;
        // The URL is the one captured at construction, not one read when the runnable runs.
        callback.activity.showContentsFragment(url);
    }
}
