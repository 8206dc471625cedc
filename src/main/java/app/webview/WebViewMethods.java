/*
 * Turns script-facing web view API calls into work on the Android WebView. invokeWithName handles
 * no-argument calls chosen by kind, and invokeWithArgs loads a URL with optional headers. Each
 * path fetches the Android view from the API wrapper and posts a Runnable to it, so the work runs
 * on the view's thread. When no view exists, it responds to callbackId with null instead.
 * Navigation and loading send no reply, while the can-go queries answer later through fireEvent.
 */
package app.webview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiRunnable;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewMethods implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
	public final int kind;
	public final WebView webView;

	public WebViewMethods(WebView webView, int kind) {
		this.kind = kind;
		this.webView = webView;
	}

	/**
	 * Kinds 0, 1 and 2 post back, forward and reload. Kind 4 asks canGoBack, and any other kind
	 * asks canGoForward.
	 */
	@Override
	public final void invokeWithName(String callbackId) {
		switch (this.kind) {
			case 0: {
				android.webkit.WebView androidWebView = webView.getWebView();
				if (androidWebView != null) {
					androidWebView.post(new WebViewNavigationAction(androidWebView, 0));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			case 1: {
				android.webkit.WebView androidWebView = webView.getWebView();
				if (androidWebView != null) {
					androidWebView.post(new WebViewNavigationAction(androidWebView, 1));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			case 2: {
				android.webkit.WebView androidWebView = webView.getWebView();
				if (androidWebView != null) {
					androidWebView.post(new WebViewNavigationAction(androidWebView, 2));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			case 4: {
				android.webkit.WebView androidWebView = webView.getWebView();
				if (androidWebView != null) {
					// WebViewCanGoAction treats every kind except 0 as the back query, so 1 here
					// means canGoBack.
					androidWebView.post(new WebViewCanGoAction(webView, callbackId, androidWebView, 1));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			default: {
				android.webkit.WebView androidWebView = webView.getWebView();
				if (androidWebView != null) {
					androidWebView.post(new WebViewCanGoAction(webView, callbackId, androidWebView, 0));
				} else {
					webView.respond(callbackId, null);
				}
			}
		}
	}

	@Override
	public final void invokeWithArgs(String callbackId, JSONObject args) {
		// Filled only from the optional headers object, so an absent or empty object leaves it
		// empty.
		HashMap<String, String> headers = new HashMap<>();
		String url;

		try {
			// Either caught exception, from a missing url or an unreadable header value, answers
			// null and loads nothing.
			url = JSONUtilities.getString("url", args).get();
			JSONObject headersObject = args.optJSONObject("headers");

			if (headersObject != null) {
				Iterator<String> keys = headersObject.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					headers.put(key, headersObject.getString(key));
				}
			}
		} catch (JSONException | NoSuchElementException e) {
			webView.respond(callbackId, null);
			return;
		}

		android.webkit.WebView androidWebView = webView.getWebView();
		if (androidWebView != null) {
			// For example, {"url":"u"} posts the plain loadUrl lambda, while
			// {"url":"u","headers":{"A":"b"}} posts ApiRunnable kind 4 with the headers map.
			androidWebView.post(
					headers.isEmpty()
							? () -> androidWebView.loadUrl(url)
							: new ApiRunnable(androidWebView, url, headers, 4)
			);
		} else {
			webView.respond(callbackId, null);
		}
	}
}
