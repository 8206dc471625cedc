package jp.co.gallarix.hybridapp.appbase;

/**
 * Deferred page loads. kind 0 and 1 load the fragment's URL, other kinds show the activity's
 * pending URL.
 */
public final class DeferredFragmentRunnable implements Runnable {

    /** 0 and 1 = fragment load, other = activity pending load. */
    public final int kind;
    public final Object target;

    public DeferredFragmentRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 behave the same; both need target to be a ContentsFragment.
        switch (kind) {
            case 0: {
                ContentsFragment fragment = (ContentsFragment) target;
                fragment.loadPage(fragment.loadUrl);
                break;
            }

            case 1: {
                ContentsFragment fragment = (ContentsFragment) target;
                fragment.loadPage(fragment.loadUrl);
                break;
            }

            // Here target must be a BaseActivity, or the cast throws.
            default: {
                BaseActivity activity = (BaseActivity) target;
                // The activity's pending URL is read when this runs, not when it was posted.
                activity.showContentsFragment(activity.pendingLoadUrl);
                break;
            }
        }
    }
}
