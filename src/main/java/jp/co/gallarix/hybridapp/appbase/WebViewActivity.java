package jp.co.gallarix.hybridapp.appbase;

/**
 * In-app browser screen, started for a result with action.VIEW_INTERNAL or action.VIEW_LAUNCHER;
 * BaseActivity handles both.
 */
public class WebViewActivity extends BaseActivity {
}
