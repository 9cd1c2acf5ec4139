/*
 * Checks that each recommended site opens the web screen with that site's URL, and that the
 * Japanese-only group is shown just when the default locale is Japanese.
 */
package com.zalnotia.savewebpage;

import static com.zalnotia.savewebpage.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecommendsTest {

    private static void assertOpensInWeb(RecommendsActivity activity, int site) {
        click(activity, site);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The site view's tag holds its URL, which must arrive as PAGE_URL.
        assertEquals(activity.findViewById(site).getTag(), intent.getStringExtra("PAGE_URL"));
    }

    @Test
    public void siteOpensInWebAndJapaneseSitesShowOnlyForJapanese() {
        RecommendsActivity activity = start(RecommendsActivity.class, new Intent(app(), RecommendsActivity.class));
        assertEquals(View.GONE, activity.findViewById(R.id.recommendJapaneseWrap).getVisibility());
        assertOpensInWeb(activity, R.id.recommendGoogle);

        Locale before = Locale.getDefault();
        // A new screen is started after the locale change because the first one kept the group
        // hidden; the finally block restores the old default for later tests.
        Locale.setDefault(Locale.JAPAN);
        try {
            activity = start(RecommendsActivity.class, new Intent(app(), RecommendsActivity.class));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.recommendJapaneseWrap).getVisibility());
            assertOpensInWeb(activity, R.id.recommendCookPad);
        } finally {
            Locale.setDefault(before);
        }
    }
}
