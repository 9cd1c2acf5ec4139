/*
 * Reads the three saved colours and paints them onto whichever header, footer items, title texts
 * and footer icons the given activity's layout has, then wires each footer item to start its
 * screen. It keeps no state of its own; BookmarkActivity runs it from onResume, so a colour change
 * shows when that screen comes back.
 */
package com.zalnotia.savewebpage.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnotia.savewebpage.BookmarkActivity;
import com.zalnotia.savewebpage.MainActivity;
import com.zalnotia.savewebpage.R;
import com.zalnotia.savewebpage.RecommendsActivity;
import com.zalnotia.savewebpage.SettingActivity;
import com.zalnotia.savewebpage.WebViewActivity;

/**
 * Gives a screen's header and footer the colours chosen in SettingActivity, and joins the footer
 * items to their screens. A view that the screen's layout lacks is left alone.
 */
public class ActivityTheme {

    /**
     * Header first, then the five footer items; TEXT_VIEWS pairs with this array index by index,
     * so both must keep the same length and order.
     */
    private static final int[] BASE_VIEWS = {R.id.header, R.id.footerMenuList, R.id.footerMenuWebView,
            R.id.footerMenuBookmark, R.id.footerMenuRecommend, R.id.footerMenuSetting};
    private static final int[] TEXT_VIEWS = {R.id.activityTitle, R.id.footerPagesText, R.id.footerPagesWebText,
            R.id.footerPagesBookmarkText, R.id.footerPagesRecommendText, R.id.footerPagesSettingText};
    /**
     * ICON_VIEWS and FOOTER_SCREENS pair with the footer items, BASE_VIEWS[1] to BASE_VIEWS[5], so
     * all three must stay in step.
     */
    private static final int[] ICON_VIEWS = {R.id.footerPagesImage, R.id.footerPagesWebImage,
            R.id.footerPagesBookmarkImage, R.id.footerPagesRecommendImage, R.id.footerPagesSettingImage};
    private static final Class<?>[] FOOTER_SCREENS = {MainActivity.class, WebViewActivity.class,
            BookmarkActivity.class, RecommendsActivity.class, SettingActivity.class};

    public static void applyTheme(Context context, Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // The defaults are SettingActivity's, so an unset colour and a reset one look the same.
        int baseColor = prefs.getInt(res.getString(R.string.colorBaseKey), res.getColor(R.color.colorPrimary));
        int textColor = prefs.getInt(res.getString(R.string.colorTextKey), res.getColor(R.color.colorWhite));
        int iconColor = prefs.getInt(res.getString(R.string.colorIconKey), res.getColor(R.color.colorWhite));

        for (int i = 0; i < BASE_VIEWS.length; i++) {
            View view = activity.findViewById(BASE_VIEWS[i]);
            if (view != null) view.setBackgroundColor(baseColor);
            TextView text = activity.findViewById(TEXT_VIEWS[i]);
            if (text != null) text.setTextColor(textColor);
        }
        for (int i = 0; i < ICON_VIEWS.length; i++) {
            ImageView icon = activity.findViewById(ICON_VIEWS[i]);
            // Image tinting needs API 21, so on older devices the icons keep their own colours.
            if (icon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                icon.setImageTintList(CommonUtils.createColorStateList(iconColor));
            }
            // Item i of the footer (BASE_VIEWS[i + 1]) opens screen i, unless it is this one.
            Class<?> screen = FOOTER_SCREENS[i];
            View item = activity.findViewById(BASE_VIEWS[i + 1]);
            // The current screen's own item gets no listener, so tapping it starts nothing;
            // isInstance also matches subclasses of that screen.
            if (item != null && !screen.isInstance(activity)) {
                item.setOnClickListener(v -> activity.startActivity(new Intent(activity, screen)));
            }
        }
    }
}
