/*
 * Forwards each page-load progress report from the WebView, a value from 0 to 100, straight to the
 * activity's progress indicator.
 */
package com.zalnotia.savewebpage;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final WebViewActivity activity;

    ProgressChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        activity.progressIndicator.setProgress(progress);
    }
}
