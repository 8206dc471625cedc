package jp.co.gallarix.hybridapp.appbase;

/** Applies the system bars, the requested orientation and the secure window flag to the activity. */
public final class ActivityOrientationRunnable implements Runnable {

    public final BaseActivity activity;
    public final String name;
    public final int orientation;
    public final boolean flag;

    public ActivityOrientationRunnable(BaseActivity activity, String name, int orientation, boolean flag) {
        this.activity = activity;
        this.name = name;
        this.orientation = orientation;
        this.flag = flag;
    }

    @Override
    public final void run() {
        int defaultValue = ContentsWebViewClient23.INITIAL_VALUE;
        BaseActivity activity = this.activity;
        // Bars are applied first, then orientation, then the secure flag.
        activity.applySystemBars(name);
        activity.setRequestedOrientation(orientation);
        // The flag change is posted as a separate UI task with mode 0, so it may land after this
        // run returns.
        activity.runOnUiThread(new WindowFlagSetter(activity, flag, 0));
    }
}
