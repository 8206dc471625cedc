/*
 * Runnable posted to the Android WebView. It reads canGoForward for kind 0, or canGoBack for any
 * other kind, and fires the answer to callbackId through the executor.
 */
package app.webview;

import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

public final class WebViewCanGoAction implements Runnable {
	public final WebView executor;
	public final String callbackId;
	public final android.webkit.WebView webView;
	public final int kind;

	public WebViewCanGoAction(WebView executor, String callbackId, android.webkit.WebView webView, int kind) {
		this.kind = kind;
		this.executor = executor;
		this.callbackId = callbackId;
		this.webView = webView;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				executor.fireEvent(callbackId, webView.canGoForward());
				break;
			}
			// The 1 that WebViewMethods passes lands here.
			default: {
				executor.fireEvent(callbackId, webView.canGoBack());
			}
		}
	}
}
