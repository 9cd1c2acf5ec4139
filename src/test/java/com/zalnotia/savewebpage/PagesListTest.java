/*
 * Checks the main screen's empty state and its first rows. With nothing stored, a hint panel
 * offers links to the web screen and to the recommendations screen. Once a page and a folder
 * exist, the hint hides and both rows appear with their counts and the page's size label.
 */
package com.zalnotia.savewebpage;

import static com.zalnotia.savewebpage.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.db.PageDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesListTest {

    private PageDatabase store;

    @Before
    public void setUp() throws Exception {
        store = freshStore();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeListsFoldersAndPagesWithCountsAndEmptyHomeOffersWebAndRecommends() throws Exception {
        MainActivity empty = start(MainActivity.class, new Intent(app(), MainActivity.class));
        // The store is still empty here, so the hint panel is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noItemDescWrap).getVisibility());
        click(empty, R.id.noItemGoWebView);
        // getNextStartedActivity returns the intent the click started, whose component names the
        // target class.
        assertEquals(WebViewActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        click(empty, R.id.noItemGoRecommends);
        assertEquals(RecommendsActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        savePage(store, "Saved one", "https://example.org/", 0, "a.mht");
        // A second screen is started so that the page just saved is read when it is created.
        MainActivity activity = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(activity, R.id.addFolder);
        answer(R.id.folderNameEdit, "Recipes", DialogInterface.BUTTON_POSITIVE);

        RecyclerView list = activity.findViewById(R.id.pageList);
        assertEquals(View.GONE, activity.findViewById(R.id.noItemDescWrap).getVisibility());
        // One folder plus one page gives two adapter items, counted separately in the two labels.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1", text(activity, R.id.countLabelFolders));
        assertEquals("1", text(activity, R.id.countLabelPages));
        // Rows exist only after a layout pass; the folder row comes first, and the page's size
        // label ends in " B".
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Recipes", ((TextView) list.getChildAt(0).findViewById(R.id.folderTitle)).getText().toString());
        assertEquals("Saved one", ((TextView) list.getChildAt(1).findViewById(R.id.pageTitle)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.pageDataSize)).getText().toString().endsWith(" B"));
    }
}
