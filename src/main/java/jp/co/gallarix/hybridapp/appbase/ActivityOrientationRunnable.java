package jp.co.gallarix.hybridapp.appbase;

/** Applies the system bars, the requested orientation and the secure window flag to the activity. */
public final class ActivityOrientationRunnable implements Runnable {

    public final BaseActivity activity;
    public final String url;
    public final int orientation;
    public final boolean secure;

    public ActivityOrientationRunnable(BaseActivity activity, String url, int orientation, boolean secure) {
        this.activity = activity;
        this.url = url;
        this.orientation = orientation;
        this.secure = secure;
    }

    @Override
    public final void run() {
        // Bars are applied first, then orientation, then the secure flag.
        activity.applySystemBars(url);
        activity.setRequestedOrientation(orientation);
        // The flag change is posted as a separate UI task with mode 0, so it may land after this
        // run returns.
        activity.runOnUiThread(new WindowFlagSetter(activity, secure, 0));
    }
}
