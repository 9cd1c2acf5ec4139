/*
 * Small static helpers for byte sizes, file paths, network state and colours, with no shared
 * state.
 */
package com.zalnotia.savewebpage.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

public class CommonUtils {

    /**
     * Formats a byte count for the page rows, e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        // Starts at -1 because any size reaching here is at least 1024 and divides at least once;
        // the cap at TB keeps the index inside the array, so 2^50 bytes prints 1024.0 TB.
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * A file: URI gives its path, a content: URI its provider's _data column; null when there is
     * none.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        // A URI with no scheme fails both tests and gives null.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;
        String path = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) path = cursor.getString(index);
            }
        } catch (Exception e) {
            // Any failure in the query is printed and the method falls back to null; the try block
            // closes the cursor in every case.
            e.printStackTrace();
        }
        return path;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static ColorStateList createColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }
}
