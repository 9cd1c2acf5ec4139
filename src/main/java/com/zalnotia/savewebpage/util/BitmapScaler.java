package com.zalnotia.savewebpage.util;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapScaler {

    /**
     * Scales the bitmap to the given width, keeping its aspect; null in gives null out.
     */
    public static Bitmap decodeScaled(Context context, Bitmap bitmap, int width) {
        if (bitmap == null || width < 1) return null;
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
