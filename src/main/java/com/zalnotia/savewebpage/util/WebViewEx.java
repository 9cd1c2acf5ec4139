package com.zalnotia.savewebpage.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells its callback, as the page scrolls, whether the bottom of the content is
 * reached.
 */
public class WebViewEx extends WebView {

    public interface OnScrollCallback {
        void onScrollNotAtBottom();

        void onScrollAtBottom();

        void onScrolled(int width, int height);
    }

    private OnScrollCallback onScrollCallback;

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollCallback(OnScrollCallback callback) {
        onScrollCallback = callback;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (onScrollCallback == null) return;
        onScrollCallback.onScrolled(left, top);
        // The content height is in CSS pixels; the zoom turns it into screen pixels.
        if (top + getHeight() >= (int) Math.floor(getContentHeight() * getScale())) {
            onScrollCallback.onScrollAtBottom();
        } else {
            onScrollCallback.onScrollNotAtBottom();
        }
    }
}
