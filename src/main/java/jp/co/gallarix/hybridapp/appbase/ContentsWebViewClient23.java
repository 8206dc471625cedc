/*
 * Concrete client that routes string-based navigation to handleUrl and publishes each visible
 * page's title and URL through apiBridge's LiveData. Before every page load it picks the screen
 * orientation and the enhanced-security flag from ContentsConfig rules, and
 * ActivityOrientationRunnable applies them on the UI thread. Pages with SSL certificate errors are
 * cancelled, and several callbacks are left empty.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Iterator;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig.OrientationRule;
import jp.co.gallarix.hybridapp.appbase.ContentsConfig.PreferredOrientation;
import jp.co.gallarix.hybridapp.appbase.ContentsConfig.SecureUrlRule;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

class ContentsWebViewClient23 extends ContentsWebViewClient {

    public ContentsWebViewClient23(Context context, ApiBridge apiBridge) {
        super(context, apiBridge);
    }


    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.isRedirect();
        }
        request.isForMainFrame();
        // Returning null lets the WebView fetch every request itself.
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true result stops the WebView's own load because handleUrl acted on the link.
        Uri uri = Uri.parse(url);
        return uri != null && this.handleUrl(view, uri);
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        String title = view.getTitle();
        // A null title is published as an empty string. LiveData.setValue needs the main thread,
        // where WebViewClient callbacks run.
        this.apiBridge.titleLiveData.setValue(title == null ? "" : title);
        this.apiBridge.urlLiveData.setValue(url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Pruning sees the URL as given; the rules below see it after stripLocalhost.
        apiBridge.pruneInstances(view, url);

        // Prepare for the next page loading
        ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        url = manager.stripLocalhost(url);

        // Check Android device orientation for the next page loading
        PreferredOrientation preferredOrientation = PreferredOrientation.UNSPECIFIED;
        ContentsConfig config = manager.config;
        if (null != config && null != url) {
            // Only the first rule whose pattern occurs in the URL counts, and its bits pick the
            // direction: 1 gives portrait, 2 gives landscape, and 0 or 3 leave it unspecified
            // while still ending the search.
            Iterator<OrientationRule> rules = config.orientationRules.iterator();
            while (rules.hasNext()) {
                OrientationRule rule = rules.next();
                if (null != rule.pattern && rule.pattern.matcher(url).find()) {
                    int orientation = rule.orientation;
                    if ((orientation & 0x1) != 0 && (orientation & 0x2) == 0) {
                        preferredOrientation = PreferredOrientation.PORTRAIT;
                    } else if ((orientation & 0x1) == 0 && (orientation & 0x2) != 0) {
                        preferredOrientation = PreferredOrientation.LANDSCAPE;
                    }
                    break;
                }
            }
        }
        // The sensor variants let the device flip within the chosen direction; unspecified follows
        // the sensor freely.
        int orientation;
        switch (preferredOrientation) {
        case PORTRAIT:
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            break;
        case LANDSCAPE:
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            break;
        case UNSPECIFIED:
        default:
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            break;
        }

        // Check Android device screen enhanced security feature for the next page loading
        boolean enhancedSecurity = false;
        if (null != config) {
            if (null != url) {
                // Any matching secure rule turns enhanced security on; with no config or no URL it
                // stays off.
                Iterator<SecureUrlRule> rules = config.secureUrlRules.iterator();
                while (rules.hasNext()) {
                    SecureUrlRule rule = rules.next();
                    if (rule.pattern.matcher(url).find()) {
                        enhancedSecurity = true;
                        break;
                    }
                }
            }
        }

        // Update Android device orientation and screen enhanced security feature if necessary
        BaseActivity baseActivity = (BaseActivity) this.context;

        // Orientation and security are applied to the activity on the UI thread, together with the
        // stripped URL.
        baseActivity.runOnUiThread(
                new ActivityOrientationRunnable(baseActivity, url, orientation, enhancedSecurity));
    }

    @Override
    public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (KeyEvent.ACTION_UP == event.getAction()) {
            event.getKeyCode();
        }
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        // no implementation
    }

    @Override
    public final void onScaleChanged(WebView view, float oldScale, float newScale) {
    }

    @Override
    public final void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Reject pages with certificate errors
        handler.cancel();
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // no implementation
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
    }

}
