/*
 * Registers six API names on the ApiExecutor base as soon as the object is built. Each name gets a
 * WebViewMethods object made from this executor and its own index from 0 to 5. Five names go
 * through registerNoArgMethod; loadUrl goes through registerObjectArgsMethod.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import app.webview.WebViewMethods;

public final class WebView extends ApiExecutor {
    public WebView(Context context) {
        super(context);
        this.registerNoArgMethod(
                "goBack",
                new WebViewMethods(this, 0));
        this.registerNoArgMethod(
                "goForward",
                new WebViewMethods(this, 1));
        this.registerNoArgMethod(
                "reload",
                new WebViewMethods(this, 2));
        this.registerObjectArgsMethod(
                "loadUrl",
                new WebViewMethods(this, 3));
        this.registerNoArgMethod(
                "canGoBack",
                new WebViewMethods(this, 4));
        this.registerNoArgMethod(
                "canGoForward",
                new WebViewMethods(this, 5));
    }
}
