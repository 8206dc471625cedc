/*
 * Adds the request-based shouldOverrideUrlLoading overload, passing the request's already-parsed
 * Uri straight to handleUrl instead of parsing a string.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

class ContentsWebViewClient24 extends ContentsWebViewClient23 {
    public ContentsWebViewClient24(Context context, ApiBridge apiBridge) {
        super(context, apiBridge);
    }
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return this.handleUrl(view, request.getUrl());
    }
}
