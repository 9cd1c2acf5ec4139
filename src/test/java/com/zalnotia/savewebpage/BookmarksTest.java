/*
 * Robolectric tests that drive BookmarkActivity through its rows, menus and dialogs and check both
 * the titles shown and the order read back from the database. Each test starts from freshStore and
 * builds its bookmarks with mark, or saves one from WebViewActivity; the shared helpers come from
 * TestSupport. The last test checks the footer wiring ActivityTheme sets up on all five screens.
 */
package com.zalnotia.savewebpage;

import static com.zalnotia.savewebpage.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.db.Bookmark;
import com.zalnotia.savewebpage.db.PageDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.LastPopup.class, BookmarksTest.TitledWebView.class})
public class BookmarksTest {

    /** The host's web engine loads nothing; the page it would load has this title. */
    @Implements(WebView.class)
    public static class TitledWebView extends ShadowWebView {
        @Implementation
        @Override
        protected String getTitle() {
            return "Example page";
        }
    }

    private PageDatabase store;

    @Before
    public void setUp() throws Exception {
        // The isFirstWebView flag is set false before any activity starts, as the first test opens
        // WebViewActivity.
        store = freshStore();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.isFirstWebView), false).commit();
    }

    private static BookmarkActivity openBookmarks() {
        return start(BookmarkActivity.class, new Intent(app(), BookmarkActivity.class));
    }

    private static View row(BookmarkActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.bookmarkList);
        // Robolectric does not lay views out by itself; without this measure and layout no view
        // holder exists and the lookup below returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows' titles as shown, e.g. "Trips,Beta". */
    private static String titles(BookmarkActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.bookmarkList)).getAdapter().getItemCount(); i++) {
            TextView title = row(activity, i).findViewById(R.id.pageTitle);
            // Page rows carry pageTitle and folder rows folderTitle, so whichever one the row has
            // is read.
            titles.add((title != null ? title : (TextView) row(activity, i).findViewById(R.id.folderTitle)).getText().toString());
        }
        return String.join(",", titles);
    }

    private static String stored(long folder) {
        List<String> titles = new ArrayList<>();
        // Runs the same query the screen uses, so this is the order a reload would show.
        for (Bookmark b : PageDatabase.getInstance(app()).queryBookmarks(folder, "order_num", "DESC", "", true)) titles.add(b.getTitle());
        return String.join(",", titles);
    }

    private static void menu(BookmarkActivity activity, int position, int item) {
        row(activity, position).findViewById(R.id.itemMenu).performClick();
        choose(item);
    }

    private long mark(String title, long folder, int order, int isFolder) {
        Bookmark b = new Bookmark();
        b.setTitle(title);
        b.setUrl(isFolder == 1 ? null : "https://" + title.toLowerCase() + ".example/");
        b.setOrderNum(order);
        b.setFolderNum(folder);
        b.setIsFolder(isFolder);
        store.insertBookmark(b);
        // The new record's id is taken as one less than the next id.
        return store.nextBookmarkId() - 1;
    }

    @Test
    public void bookmarkFromWebIsListedAndOpensInWebAndFolderIsAdded() {
        String url = "https://example.org/page";
        WebViewActivity web = start(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("PAGE_URL", url));
        WebView view = web.findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        click(web, R.id.webSubMenuButton);
        choose(R.id.webSubMenuBookmark);
        assertEquals(app().getString(R.string.webview_notice_save_bookmark), toast());

        BookmarkActivity activity = openBookmarks();
        // The title comes from the TitledWebView shadow, not from the network.
        assertEquals("Example page", titles(activity));
        click(activity, R.id.addFolder);
        answer(R.id.folderNameEdit, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.dialog_add_folder_no_name_notice), toast());
        click(activity, R.id.addFolder);
        answer(R.id.folderNameEdit, "Trips", DialogInterface.BUTTON_POSITIVE);
        // The new folder is numbered from the next id and sorts above the saved page.
        assertEquals("Trips,Example page", titles(activity));
        assertEquals("Trips,Example page", stored(0));

        row(activity, 1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getStringExtra("PAGE_URL"));
        // Opening the row raised the stored view count to 1.
        assertEquals(1, store.queryBookmarks(0, "order_num", "DESC", "Example", true).get(0).getViewCount());
    }

    @Test
    public void bookmarkIsMovedRenamedReorderedOpenedInBrowserAndFolderDeletedWithContent() {
        long trips = mark("Trips", 0, 300, 1);
        mark("Gamma", trips, 400, 0);
        mark("Beta", 0, 200, 0);
        mark("Alpha", 0, 100, 0);
        BookmarkActivity activity = openBookmarks();
        // Trips 300, Beta 200 and Alpha 100 list in descending order_num; Gamma, 400, sits inside
        // Trips and is not shown.
        assertEquals("Trips,Beta,Alpha", titles(activity));

        // Up on Alpha swaps it with Beta, both on screen and in the stored order.
        menu(activity, 2, R.id.pageListUp);
        assertEquals("Trips,Alpha,Beta", titles(activity));
        assertEquals("Trips,Alpha,Beta", stored(0));
        menu(activity, 1, R.id.pageListDown);
        assertEquals("Trips,Beta,Alpha", titles(activity));
        assertEquals("Trips,Beta,Alpha", stored(0));

        menu(activity, 1, R.id.pageListNameChange);
        answer(R.id.folderNameEdit, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.dialog_rename_notice), toast());
        menu(activity, 1, R.id.pageListNameChange);
        answer(R.id.folderNameEdit, "Beta two", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Trips,Beta two,Alpha", titles(activity));
        assertEquals("Trips,Beta two,Alpha", stored(0));

        menu(activity, 1, R.id.pageListOpenBrowser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://beta.example/", browser.getDataString());

        // Trips is the only folder, so picker row 0 is Trips; Gamma's 400 keeps it above Alpha
        // there.
        menu(activity, 2, R.id.pageListSetFolder);
        RecyclerView picker = dialog().findViewById(R.id.simpleFolderList);
        picker.measure(0, 0);
        picker.layout(0, 0, 1080, 1920);
        picker.getChildAt(0).performClick();
        settle();
        assertEquals("Trips,Beta two", titles(activity));
        assertEquals("Gamma,Alpha", stored(trips));

        // Tapping the folder row enters it; moving Alpha home leaves only Gamma, and the back key
        // climbs to home where Alpha is listed again.
        row(activity, 0).performClick();
        assertEquals("Gamma,Alpha", titles(activity));
        menu(activity, 1, R.id.pageListSetFolder);
        dialog().findViewById(R.id.addPageToHome).performClick();
        settle();
        assertEquals("Gamma", titles(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Trips,Beta two,Alpha", titles(activity));

        // Deleting Trips also removes Gamma, so the query for the folder's contents comes back
        // empty.
        menu(activity, 0, R.id.pageListDelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Beta two,Alpha", titles(activity));
        assertEquals("Beta two,Alpha", stored(0));
        assertEquals("", stored(trips));
    }

    /** Each move is followed by opening the screen again, which reads the list back from the database. */
    @Test
    public void customOrderIsKeptWhenTheListIsReloadedAfterEachMove() {
        mark("Oak", 0, 100, 0);
        mark("Pine", 0, 200, 0);
        mark("Yew", 0, 300, 0);
        BookmarkActivity activity = openBookmarks();
        // From Yew, Pine, Oak the moves give Pine Yew Oak, Pine Oak Yew, Pine Yew Oak, Pine Oak
        // Yew, Pine Yew Oak, Yew Pine Oak and finally Pine Yew Oak; each row index is looked up by
        // title because positions change.
        for (String move : new String[] {"Pine up", "Oak up", "Yew up", "Oak up", "Yew up", "Pine down", "Yew down"}) {
            String[] m = move.split(" ");
            menu(activity, Arrays.asList(titles(activity).split(",")).indexOf(m[0]), m[1].equals("up") ? R.id.pageListUp : R.id.pageListDown);
            // A fresh activity rereads order_num from the database, so a move that changed only
            // the shown list would fail here.
            activity = openBookmarks();
        }
        assertEquals("Pine,Yew,Oak", titles(activity));
    }

    @Test
    public void footerItemsOpenTheirScreensFromEveryScreen() {
        Class<?>[] screens = {MainActivity.class, WebViewActivity.class, BookmarkActivity.class,
                RecommendsActivity.class, SettingActivity.class};
        int[] items = {R.id.footerMenuList, R.id.footerMenuWebView, R.id.footerMenuBookmark,
                R.id.footerMenuRecommend, R.id.footerMenuSetting};
        for (Class<?> screen : screens) {
            // Each screen is launched and the intents it started while launching are drained, so
            // the next read belongs to the footer click.
            Activity activity = start(screen.asSubclass(Activity.class), new Intent(app(), screen));
            while (shadowOf(activity).getNextStartedActivity() != null) ;
            for (int i = 0; i < items.length; i++) {
                click(activity, items[i]);
                Intent next = shadowOf(activity).getNextStartedActivity();
                // The screen's own footer item starts nothing; every other item starts its paired
                // screen.
                if (screens[i] == screen) assertNull(screen.getSimpleName(), next);
                else assertEquals(screen.getSimpleName(), screens[i].getName(), next.getComponent().getClassName());
            }
        }
    }
}
