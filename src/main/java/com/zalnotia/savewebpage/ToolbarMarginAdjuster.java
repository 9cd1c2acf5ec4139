/*
 * Moves the activity's button bar by changing only its bottom margin in response to the WebView's
 * scroll position: a smaller margin while scrolling and a larger one once the page reaches its
 * bottom.
 */
package com.zalnotia.savewebpage;

import android.view.ViewGroup;

import com.zalnotia.savewebpage.util.WebViewEx;

class ToolbarMarginAdjuster implements WebViewEx.OnScrollCallback {

    final WebViewActivity activity;

    ToolbarMarginAdjuster(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollNotAtBottom() {
        int marginDp = 45; // [dp]
        // Converts dp to pixels with the screen density and truncates; for example, a density of
        // 2.0 gives 90 px here and 300 px for the at-bottom case.
        int marginPx = (int) (marginDp * activity.getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) activity.buttonsLayout.getLayoutParams();
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, marginPx);
        activity.buttonsLayout.setLayoutParams(mlp);
    }

    @Override
    public void onScrollAtBottom() {
        int marginDp = 150; // [dp]
        int marginPx = (int) (marginDp * activity.getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) activity.buttonsLayout.getLayoutParams();
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, marginPx);
        activity.buttonsLayout.setLayoutParams(mlp);
    }

    @Override
    public void onScrolled(int width, int height) {
    }
}
