/*
 * Decides what happens when a page in the WebView navigates, through handleUrl, which the
 * version-specific subclasses call from shouldOverrideUrlLoading. mailto links go to a mail
 * composer and tel links to another app. For other URLs the _native_ query parameters are
 * stripped, and they choose whether the target opens in an external app, a WebViewActivity or a
 * Custom Tab, closes the activity with a result, or reloads the current fragment. The context must
 * be a BaseActivity, and activities are started through apiBridge.contentsFragment.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * A WebViewClient subclass sharing an actual implementation among the subclasses.
 */
abstract class ContentsWebViewClient extends WebViewClient {

    // schemes handled by external applications
    public static final String[] telSchemes = {"tel"};
    /**
     * Each match is one query parameter: group 1 is the name, and group 3 is the still-encoded
     * value, null when there is no '='.
     */
    public static final Pattern queryPattern = Pattern.compile("([^?=&]+)(=([^&]*))?");

    /**
     * handleUrl casts this to BaseActivity, so it must be one.
     */
    public final Context context;
    public final ApiBridge apiBridge;

    public ContentsWebViewClient(Context context, ApiBridge apiBridge) {
        super();

        this.context = context;
        this.apiBridge = apiBridge;
    }

    // handle URL
    public final boolean handleUrl(WebView view, Uri uri) {

        // True means the link was taken over; false lets the WebView load it, or reports that no
        // app accepted an intent. to and cc are split on commas into address arrays.
        if (MailTo.isMailTo(uri.toString())) {
            // Check mailto:
            MailTo mailTo = MailTo.parse(uri.toString());
            String to = mailTo.getTo();
            String cc = mailTo.getCc();
            String subject = mailTo.getSubject();
            String body = mailTo.getBody();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (to != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
            }
            if (cc != null) {
                intent.putExtra(Intent.EXTRA_CC, cc.split(","));
            }
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (body != null) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            try {
                this.apiBridge.contentsFragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }

        // If no app handles a tel link, it falls through to the query handling below instead of
        // failing.
        boolean isExternal = false;
        for (String scheme : telSchemes) {
            if (scheme.equalsIgnoreCase(uri.getScheme())) {
                isExternal = true;
                break;
            }
        }
        if (isExternal) {
            // Check for supported external scheme
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                this.apiBridge.contentsFragment.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                // no application handles the scheme; continue with the regular handling
            }
        }

        // The query is rebuilt from the non-hybrid parameters only.
        Uri.Builder modUri = uri.buildUpon();
        modUri.clearQuery();

        boolean openExternal = false;
        boolean openInternal = false;
        boolean openEmbedded = false;
        boolean doClose = false;
        Uri loadUri = null;

        // remove hybrid app specific query params
        String queryString = uri.getEncodedQuery();
        if (queryString != null) {
            Matcher matcher = queryPattern.matcher(queryString);
            ArrayList<String> queries = new ArrayList<>();

            while (matcher.find()) {
                // groupCount counts the pattern's groups, not the matched ones, so len is 3 here
                // and a parameter without '=' gets a null value.
                int len = matcher.groupCount();
                if (1 != len && 3 != len) {
                    continue;
                }

                String name = matcher.group(1);

                String valueInEncoded = null;
                if (3 == len) {
                    valueInEncoded = matcher.group(3);
                }

                // hybrid app specific queries
                if ("_native_open_external".equalsIgnoreCase(name)) {
                    openExternal = true;
                } else if ("_native_open_internal".equalsIgnoreCase(name)) {
                    openInternal = true;
                } else if ("_native_open_embedded".equalsIgnoreCase(name)) {
                    openEmbedded = true;
                } else if ("_native_close".equalsIgnoreCase(name)) {
                    doClose = true;
                } else if ("_native_load_url".equalsIgnoreCase(name)) {
                    // move to specified web page with this WebView
                    if (valueInEncoded != null) {
                        // The value is decoded before it is parsed.
                        loadUri = Uri.parse(Uri.decode(valueInEncoded));
                    }
                } else if ("_native_fullscreen".equalsIgnoreCase(name)) {
                    // recognized but ignored
                } else if ("_native_safari_reader".equalsIgnoreCase(name)) {
                } else if ("_native_safari_bar_collapsing".equalsIgnoreCase(name)) {
                } else {
                    // non hybrid app specific queries
                    queries.add(matcher.group(0));
                }
            }

            // Kept parameters are rejoined in their encoded form, so 'a=1&_native_close&b' becomes
            // 'a=1&b'. With none kept, modUri has no query.
            if (!queries.isEmpty()) {
                modUri.encodedQuery(TextUtils.join("&", queries));
            }
        }

        // The target is same origin only if its scheme, host and port equal those of the current page.
        boolean isSameOrigin = false;
        String requestedUrlString = view.getUrl();
        if (null != requestedUrlString) {
            Uri requestedUri = Uri.parse(requestedUrlString);
            String requestedScheme = requestedUri.getScheme();
            String requestedHost = requestedUri.getHost();
            int requestedPort = requestedUri.getPort();
            if (null != requestedScheme && requestedScheme.equalsIgnoreCase(modUri.build().getScheme()) &&
                    null != requestedHost && requestedHost.equalsIgnoreCase(modUri.build().getHost()) &&
                    requestedPort == modUri.build().getPort()) {
                isSameOrigin = true;
            }
        }

        // Only the first applicable branch acts, in the order external, internal, embedded, close,
        // load. For same-origin targets the external and embedded flags are ignored and the later
        // branches are tried.
        if (openExternal && !isSameOrigin) {
            // launch external browser or specific app
            Intent intent = new Intent(Intent.ACTION_VIEW, modUri.build());
            try {
                this.apiBridge.contentsFragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        } else {
            // check the internals
            if (openInternal) {
                // Inside an INTERNAL activity nothing is stacked. openInternal still blocks the
                // later branches, so the method returns false and the WebView loads the link.
                if (((BaseActivity) this.context).launchMode != BaseActivity.LaunchMode.INTERNAL) {
                    // launch full-screen activity
                    Intent intent = new Intent(this.context, WebViewActivity.class);
                    intent.setAction("action.VIEW_INTERNAL");
                    intent.setData(modUri.build());

                    try {
                        this.apiBridge.contentsFragment.launchActivityForResult(intent, new WebViewClosedResultHandler(this, 0));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        return false;
                    }
                }
            } else if (openEmbedded && !isSameOrigin) {
                // Open in the Chrome Custom Tabs
                // A Custom Tabs VIEW intent (session extra, instant apps, share state, and the
                // Accept-Language header on N and later).
                Intent intent = new CustomTabsIntent.Builder().build().intent;
                // The stripped URL goes to the Custom Tab, which is started for a result like
                // WebViewActivity.
                intent.setData(modUri.build());

                try {
                    this.apiBridge.contentsFragment.launchActivityForResult(intent, new WebViewClosedResultHandler(this, 1));
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            } else if (doClose) {
                final BaseActivity activity = (BaseActivity) this.context;
                // Only INTERNAL and LAUNCHER_API activities close; in other launch modes false is
                // returned and the link loads normally.
                if ((activity.launchMode == BaseActivity.LaunchMode.INTERNAL)
                        || (activity.launchMode == BaseActivity.LaunchMode.LAUNCHER_API)) {

                    // return the target URL to the caller
                    final Intent result = new Intent();
                    Uri redirectedUri = modUri.build();
                    final String baseUrl = ContentsManager.InstanceHolder.INSTANCE.getLocalRootUrl();
                    String redirectedUrl = redirectedUri.toString();
                    // A URL under the local content root loses its scheme and authority, leaving
                    // path, query and fragment, so the caller gets a relative reference such as
                    // '/page.html?x=1'.
                    if (baseUrl != null && redirectedUrl.startsWith(baseUrl)) {
                        // if not external link, strip base URL
                        Uri.Builder builder =
                                redirectedUri.buildUpon();
                        builder.scheme(null);
                        builder.authority(null);
                        redirectedUri = builder.build();
                    }
                    result.setData(redirectedUri);
                    // The result is set before finish so the caller receives it.
                    activity.setResult(Activity.RESULT_OK, result);

                    activity.finish();
                    return true;
                }
            } else if (loadUri != null) {
                // replace the page to specified page
                BaseActivity activity = (BaseActivity) this.context;
                String loadUrl = loadUri.toString();
                ContentsFragment fragment = activity.contentsFragment;
                // DeferredFragmentRunnable loads the URL later on the UI thread. Without an active
                // fragment nothing loads, but true is still returned, so the WebView skips the
                // link too.
                if (fragment != null && fragment.isWebViewActive) {
                    fragment.loadUrl = loadUrl;
                    Activity fragmentActivity = fragment.getActivity();
                    if (fragmentActivity != null) {
                        fragmentActivity.runOnUiThread(new DeferredFragmentRunnable(0, fragment));
                    }
                }
                return true;
            }
        }

        // No hybrid action applied, so the WebView loads the URL itself.
        return false;
    }

}
