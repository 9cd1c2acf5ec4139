/*
 * Shows a screen of recommended site shortcuts and opens whichever one is tapped in
 * WebViewActivity. Every shortcut view gets the same kind of listener: the view's tag, set in the
 * layout, is read as the URL string and passed to openUrl. openUrl packs it into the PAGE_URL
 * extra and starts the browser screen. After wiring, one group of shortcuts is hidden unless the
 * device language is Japanese. On every resume the shared theme helper is applied, so a theme
 * change made elsewhere shows up when the user comes back.
 */
package com.zalnotia.savewebpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnotia.savewebpage.util.ActivityTheme;

import java.util.Locale;

public class RecommendsActivity extends AppCompatActivity {

    /**
     * Both fields hold this same activity, used as the Context for building the intent and as the
     * two arguments to the theme helper.
     */
    private Context context = this;
    private Activity activity = this;

    /**
     * Hands the string over as the PAGE_URL extra; any reader of this extra must use the same key.
     */
    private void openUrl(String urlString) {

        Intent newIntent = new Intent(context, WebViewActivity.class);
        newIntent.putExtra("PAGE_URL", urlString);
        // setFlags replaces any flags already on the intent rather than adding to them, so
        // FLAG_ACTIVITY_NEW_TASK is the only one set.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null and the listener wiring throws.
        setContentView(R.layout.activity_recommends);

        // Each listener casts the clicked view's tag to String, so every shortcut in the layout
        // needs a string tag holding its URL; a non-string tag throws ClassCastException on tap.
        // Adding a shortcut means adding a tagged view to the layout and a matching line here,
        // since no views are wired automatically.
        findViewById(R.id.recommendGoogle).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendYahoo).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendBing).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendMsn).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendBaidu).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendDuckDuckGo).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendYandex).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendQwant).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendTwitter).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendInstagram).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendFacebook).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendCookPad).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAjinomoto).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendOrangePage).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendNadia).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendKurashiru).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendERecipe).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendLettuceClub).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendRakutenRecipe).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendMacaroni).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendGnavi).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendTabelog).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendHotPepper).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendRetty).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendJorudan).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendYahooTransit).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendNaviTime).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendEkitan).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendEkiNet).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendJikokuhyo).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendRakuten).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendYahooShopping).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAmazon).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendKakakuCom).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendZozo).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendYodobashi).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendBicCamera).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAmeblo).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendLivedoorBlog).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendNaver).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendGooBlog).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendLineBlog).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendFc2Blog).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendHatenaBlog).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendHotpepperBeauty).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendBeautyNavi).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendRakutenBeauty).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendBeautyBox).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendBitekiCom).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAtCosme).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendSuumo).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAtHome).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendHomes).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendEheya).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendApaman).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendChintai).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendJutaku).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendUtaNet).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendUtaMap).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendUtaTen).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendGameWith).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendGame8).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendGamy).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAltema).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendKamigame).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAppMedia).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendDopr).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendHaNavi).setOnClickListener(v -> openUrl((String) v.getTag()));
        findViewById(R.id.recommendAppLiv).setOnClickListener(v -> openUrl((String) v.getTag()));
        // Any id in this list that is missing from the layout makes findViewById return null, and
        // the chained setOnClickListener then throws NullPointerException during onCreate.
        findViewById(R.id.recommend9db).setOnClickListener(v -> openUrl((String) v.getTag()));

        // String.valueOf turns Locale.JAPANESE into the language code "ja". On a device set to
        // Japanese, getLanguage() also returns "ja" and the group stays visible; for "en" or any
        // other language it is hidden.
        if (!Locale.getDefault().getLanguage().equals(String.valueOf(Locale.JAPANESE))) {
            // GONE, unlike INVISIBLE, also frees the space the group took, so the rest of the list
            // closes up around it. The listeners set above stay attached but cannot be tapped
            // while the group is hidden.
            findViewById(R.id.recommendJapaneseWrap).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applying the theme in onResume rather than onCreate reapplies it each time the screen
        // returns to the foreground, not only when it is first built.
        ActivityTheme.applyTheme(context, activity);
    }
}
