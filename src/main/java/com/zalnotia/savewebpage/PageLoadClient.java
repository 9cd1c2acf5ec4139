/*
 * Keeps a WebView's page loads inside the view and mirrors their state into WebViewActivity. A
 * page start shows the indicator, records and displays the URL, and enables or dims the three save
 * actions in two places: the activity's own buttons and the second set handed in here. A page
 * finish hides the progress again. The activity fields it writes (currentUrl, useCurrentUrl,
 * urlBar and the buttons) must exist before the WebView starts loading.
 */
package com.zalnotia.savewebpage;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;

class PageLoadClient extends WebViewClient {

    final WebViewActivity activity;
    /**
     * Second copies of the save page, image and capture controls, updated together with the
     * activity's own buttons on every page start.
     */
    final ConstraintLayout savePageButton2;
    final ConstraintLayout saveImageButton2;
    final ConstraintLayout saveCaptureButton2;

    PageLoadClient(
            WebViewActivity activity,
            ConstraintLayout savePageButton2,
            ConstraintLayout saveImageButton2,
            ConstraintLayout saveCaptureButton2
    ) {
        this.activity = activity;
        this.savePageButton2 = savePageButton2;
        this.saveImageButton2 = saveImageButton2;
        this.saveCaptureButton2 = saveCaptureButton2;
    }

    /**
     * Returning false for every URL lets the WebView follow links itself instead of handing them
     * to another app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Return True : WebView will not load&hide
        // Return False: WebView will load & display
        return false;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        activity.hideProgress();
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        activity.showIndicator();

        // Display url when page opens
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && url.contains("data:")) {
            activity.currentUrl = null;
        } else {
            activity.currentUrl = url;
            activity.urlBar.setText(url);
        }

        // Disable button if url is not "http"
        if (url.contains("http") && url.indexOf("http") <= 5) {
            activity.useCurrentUrl = true;
            activity.savePageButton.setEnabled(true);
            activity.saveImageButton.setEnabled(true);
            activity.saveCaptureButton.setEnabled(true);
            // Enabled activity buttons are drawn at 0.70 alpha and the second set at full opacity;
            // both sets use 0.2 when disabled.
            activity.savePageButton.setAlpha((float) 0.70);
            activity.saveImageButton.setAlpha((float) 0.70);
            activity.saveCaptureButton.setAlpha((float) 0.70);

            savePageButton2.setEnabled(true);
            saveImageButton2.setEnabled(true);
            saveCaptureButton2.setEnabled(true);
            savePageButton2.setAlpha((float) 1.0);
            saveImageButton2.setAlpha((float) 1.0);
            saveCaptureButton2.setAlpha((float) 1.0);
        } else {
            activity.useCurrentUrl = false;
            activity.savePageButton.setEnabled(false);
            activity.saveImageButton.setEnabled(false);
            activity.saveCaptureButton.setEnabled(false);
            activity.savePageButton.setAlpha((float) 0.2);
            activity.saveImageButton.setAlpha((float) 0.2);
            activity.saveCaptureButton.setAlpha((float) 0.2);

            savePageButton2.setEnabled(false);
            saveImageButton2.setEnabled(false);
            saveCaptureButton2.setEnabled(false);
            savePageButton2.setAlpha((float) 0.2);
            saveImageButton2.setAlpha((float) 0.2);
            saveCaptureButton2.setAlpha((float) 0.2);
        }
    }
}
