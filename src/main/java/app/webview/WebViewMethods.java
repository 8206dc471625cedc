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
	 * Kinds 0, 1 and 2 post back, forward and reload; kind 4 reports whether back is possible; any
	 * other kind reports whether forward is possible. Without an underlying web view the callback
	 * gets null.
	 */
	@Override
	public final void invokeWithName(String callbackId) {
		switch (this.kind) {
			case 0: {
				WebView webView = this.webView;
				android.webkit.WebView webView1 = webView.getWebView();
				if (webView1 != null) {
					// Work is posted because the web view must be driven on its own thread.
					webView1.post(new WebViewNavigationAction(webView1, 0));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			case 1: {
				WebView webView = this.webView;
				android.webkit.WebView webView1 = webView.getWebView();
				if (webView1 != null) {
					webView1.post(new WebViewNavigationAction(webView1, 1));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			case 2: {
				WebView webView = this.webView;
				android.webkit.WebView webView1 = webView.getWebView();
				if (webView1 != null) {
					webView1.post(new WebViewNavigationAction(webView1, 2));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			case 4: {
				WebView webView = this.webView;
				android.webkit.WebView webView1 = webView.getWebView();
				if (webView1 != null) {
					webView1.post(new WebViewCanGoAction(webView, callbackId, webView1, 1));
				} else {
					webView.respond(callbackId, null);
				}
				break;
			}
			default: {
				WebView webView = this.webView;
				android.webkit.WebView webView1 = webView.getWebView();
				if (webView1 != null) {
					webView1.post(new WebViewCanGoAction(webView, callbackId, webView1, 0));
				} else {
					webView.respond(callbackId, null);
				}
			}
		}
	}

	@Override
	public final void invokeWithArgs(String callbackId, JSONObject args) {
		WebView webView = this.webView;
		webView.getClass();
		HashMap<String, String> headers = new HashMap<>();
		String url;

		try {
			// A missing url throws NoSuchElementException, which is handled below the same way as
			// bad JSON.
			url = JSONUtilities.getString("url", args).get();
			JSONObject headersObject = args.optJSONObject("headers");

			if (headersObject != null) {
				Iterator<String> keys = headersObject.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					// Each header value must be a string, or getString throws and the whole call
					// answers null.
					headers.put(key, headersObject.getString(key));
				}
			}
		} catch (JSONException | NoSuchElementException e) {
			// Any parse failure answers the callback with null and loads nothing.
			webView.respond(callbackId, null);
			return;
		}

		android.webkit.WebView webView1 = webView.getWebView();
		if (webView1 != null) {
			webView1.post(
					headers.isEmpty()
							? () -> webView1.loadUrl(url)
							: new ApiRunnable(webView1, url, headers, 4)
			);
		} else {
			webView.respond(callbackId, null);
		}
	}
}
