/*
 * Runnable posted to an Android WebView to navigate it. Kind 0 goes back, kind 1 goes forward, and
 * any other kind reloads.
 */
package app.webview;

public final class WebViewNavigationAction implements Runnable {
	public final int kind;
	public final android.webkit.WebView webView;

	public WebViewNavigationAction(android.webkit.WebView webView, int kind) {
		this.kind = kind;
		this.webView = webView;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				webView.goBack();
				break;
			}
			case 1: {
				webView.goForward();
				break;
			}
			default: {
				webView.reload();
			}
		}
	}
}
