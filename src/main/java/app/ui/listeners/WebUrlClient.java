/*
 * Keeps link navigation inside the WebView: each requested URL is loaded into the same view rather
 * than handed to another app.
 */
package app.ui.listeners;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebUrlClient extends WebViewClient {

    public WebUrlClient() {
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        view.loadUrl(request.getUrl().toString());
        return false;
    }
}
