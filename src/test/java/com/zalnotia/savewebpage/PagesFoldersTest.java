/*
 * Drives the main list screen under Robolectric through nested folders and their crumb bar, the
 * flat all-pages mode, sorting, keyword search, and adding, renaming and deleting rows. Each test
 * starts from the store returned by freshStore and seeds rows with savePage or the add-folder
 * dialog. It then opens MainActivity through launch and reads the list back through titles, which
 * lays the RecyclerView out first. Choices stored by one launch are checked by launching again in
 * the same test. The popup shadow named in the Config is what lets menuTitle read the last menu
 * shown.
 */
package com.zalnotia.savewebpage;

import static com.zalnotia.savewebpage.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.db.PageDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.LastPopup.class)
public class PagesFoldersTest {

    /**
     * Tests write rows here directly and read it back to check what the screen changed.
     */
    private PageDatabase store;
    /**
     * Replaced by each call to launch, so the helpers below act on the newest screen.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        store = freshStore();
    }

    private void launch() {
        // Calling this again mid-test is how the tests check that a choice survives a relaunch.
        activity = start(MainActivity.class, new Intent(app(), MainActivity.class));
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.pageList);
        // A RecyclerView has no child rows until it is measured and laid out; rows falling outside
        // the 1080 by 1920 frame would not be children and so would not be counted by titles.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Titles of the rows on screen, folders and pages alike, top to bottom. */
    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Folder rows carry folderTitle and page rows pageTitle, so a row without the first is
            // read through the second.
            TextView title = list.getChildAt(i).findViewById(R.id.folderTitle);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.pageTitle);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        // A title that is not on screen gives index -1, getChildAt returns null, and the caller
        // fails at once instead of acting on another row.
        return list().getChildAt(titles().indexOf(title));
    }

    private void tap(String title) {
        row(title).performClick();
        settle();
    }

    private void itemMenu(String title, int itemId) {
        // Presses the overflow button inside that row, then picks itemId from the popup it opens.
        row(title).findViewById(R.id.itemMenu).performClick();
        choose(itemId);
    }

    private long addFolder(String name) {
        click(activity, R.id.addFolder);
        answer(R.id.folderNameEdit, name, DialogInterface.BUTTON_POSITIVE);
        // Ids are handed out in sequence, so the folder just added holds the id one below the next
        // free one: if nextPageId is 5 after the insert, this returns 4. When the dialog is
        // refused, nothing is inserted and the result is just the previous row's id.
        return store.nextPageId() - 1;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A null parent or current means that crumb must be hidden, and a non-null one means it must
     * be shown with exactly that text; folderRoot1 is checked only for visibility.
     */
    private void assertCrumbs(boolean first, String parent, String current) {
        assertEquals(first, shown(R.id.folderRoot1));
        assertEquals(parent != null, shown(R.id.folderRoot2));
        if (parent != null) assertEquals(parent, text(R.id.folderRoot2));
        assertEquals(current != null, shown(R.id.folderRoot3));
        if (current != null) assertEquals(current, text(R.id.folderRoot3));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static String menuTitle(int itemId) {
        return LastPopup.last.getMenu().findItem(itemId).getTitle().toString();
    }

    @Test
    public void foldersAreEnteredAndLeftByCrumbBackKeyAndHomeWithCrumbsFollowingDepth() throws Exception {
        launch();
        long alpha = addFolder("Alpha");
        savePage(store, "In alpha", "https://example.org/a", alpha, "a.mht");
        // Entering Alpha lists only its page and names Alpha in the current crumb alone.
        tap("Alpha");
        assertEquals(Arrays.asList("In alpha"), titles());
        assertCrumbs(false, null, "Alpha");
        addFolder("Beta");
        tap("Beta");
        assertCrumbs(false, "Alpha > ", "Beta");
        addFolder("Gamma");
        tap("Gamma");
        // At depth three the first crumb appears and the parent crumb moves on to "Beta > ", so in
        // these cases only the last two levels are named.
        assertCrumbs(true, "Beta > ", "Gamma");

        // The parent crumb goes back to Beta, whose only child is Gamma.
        click(activity, R.id.folderRoot2);
        assertEquals(Arrays.asList("Gamma"), titles());
        assertCrumbs(false, "Alpha > ", "Beta");
        // The back key is sent straight to onKeyDown and climbs one level, from Beta to Alpha.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(Arrays.asList("Beta", "In alpha"), titles());
        assertCrumbs(false, null, "Alpha");

        tap("Beta");
        // Home from depth two hides every crumb and lists the top level, where Alpha is the only
        // row.
        click(activity, R.id.folderRootHome);
        assertEquals(Arrays.asList("Alpha"), titles());
        assertCrumbs(false, null, null);
        tap("Alpha");
        assertCrumbs(false, null, "Alpha");
    }

    @Test
    public void allPagesListShowsEveryFoldersPagesAndIsKeptForTheNextLaunch() throws Exception {
        launch();
        long alpha = addFolder("Alpha");
        savePage(store, "Top page", "https://example.org/t", 0, "t.mht");
        savePage(store, "Inner page", "https://example.org/i", alpha, "i.mht");

        // The toggle switches to the flat list of pages from every folder, so the folder count is
        // 0 and the page count is 2.
        click(activity, R.id.foldersOrPages);
        assertEquals(Arrays.asList("Inner page", "Top page"), titles());
        assertEquals("All pages", text(R.id.activityTitle));
        assertEquals("0", text(R.id.countLabelFolders));
        assertEquals("2", text(R.id.countLabelPages));
        // Reading with a default of true proves the flag was written as false, not merely left
        // absent.
        assertFalse(prefs().getBoolean("mainIsFolderList", true));

        launch();
        assertEquals("All pages", text(R.id.activityTitle));
        assertEquals(Arrays.asList("Inner page", "Top page"), titles());
        click(activity, R.id.foldersOrPages);
        assertEquals("Pages", text(R.id.activityTitle));
        assertEquals(Arrays.asList("Alpha", "Top page"), titles());
        // The default here is false, so true can only come from the stored value.
        assertTrue(prefs().getBoolean("mainIsFolderList", false));
    }

    @Test
    public void sortMenuOrdersTheListMarksTheChoiceAndKeepsIt() throws Exception {
        // Titles and URLs run in opposite alphabetical orders, so the title sort and the URL sort
        // must give reversed lists.
        savePage(store, "Banana", "https://b.example/", 0, "b.mht");
        savePage(store, "Apple pie", "https://c.example/", 0, "c.mht");
        savePage(store, "Cherries", "https://a.example/", 0, "a.mht");
        launch();

        click(activity, R.id.sortPages);
        // The current sort carries a check mark before its title; before any choice the custom
        // order is current.
        assertEquals("✓ Custom order", menuTitle(R.id.listSortCustom));
        choose(R.id.listSortTitle);
        assertEquals(Arrays.asList("Apple pie", "Banana", "Cherries"), titles());
        assertEquals("title", prefs().getString("mainSortColumn", null));
        assertEquals("ASC", prefs().getString("mainAscOrDesc", null));

        click(activity, R.id.sortPages);
        assertEquals("✓ Title", menuTitle(R.id.listSortTitle));
        // Choosing again moves the mark, and the old item loses it.
        assertEquals("Custom order", menuTitle(R.id.listSortCustom));
        choose(R.id.listSortUrl);
        // URL ascending: a.example, b.example, c.example gives Cherries, Banana, Apple pie.
        assertEquals(Arrays.asList("Cherries", "Banana", "Apple pie"), titles());

        click(activity, R.id.sortPages);
        choose(R.id.listSortDataSize);
        assertEquals(Arrays.asList("Apple pie", "Cherries", "Banana"), titles());
        // The stored direction becomes DESC with data size, after ASC with title.
        assertEquals("data_size", prefs().getString("mainSortColumn", null));
        assertEquals("DESC", prefs().getString("mainAscOrDesc", null));

        launch();
        // After the relaunch, both the order and the check mark come back from preferences.
        assertEquals(Arrays.asList("Apple pie", "Cherries", "Banana"), titles());
        click(activity, R.id.sortPages);
        assertEquals("✓ Data size", menuTitle(R.id.listSortDataSize));
    }

    @Test
    public void searchFiltersByKeywordEmptyKeywordOnlyNotifiesAndSearchButtonClears() throws Exception {
        savePage(store, "Banana bread", "https://b.example/", 0, "b.mht");
        savePage(store, "Apple pie", "https://a.example/", 0, "a.mht");
        launch();

        click(activity, R.id.searchPages);
        // An empty keyword only shows a toast: both rows stay and the keyword label stays hidden.
        answer(R.id.searchWordEdit, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a keyword.", toast());
        assertEquals(2, titles().size());
        assertFalse(shown(R.id.searchWordCurrent));

        click(activity, R.id.searchPages);
        // The word keeps only Banana bread; the label shows the word and the page count follows
        // the filtered list.
        answer(R.id.searchWordEdit, "bread", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Banana bread"), titles());
        assertTrue(shown(R.id.searchWordCurrent));
        assertEquals("bread", text(R.id.searchWordCurrent));
        assertEquals("1", text(R.id.countLabelPages));

        // With a search active, the button clears it: no dialog is answered, yet both rows return
        // and the label hides.
        click(activity, R.id.searchPages);
        assertEquals(Arrays.asList("Apple pie", "Banana bread"), titles());
        assertFalse(shown(R.id.searchWordCurrent));
        assertEquals("2", text(R.id.countLabelPages));
    }

    @Test
    public void addFolderAddsARowHereAndAnEmptyNameOnlyNotifies() throws Exception {
        launch();
        long travel = addFolder("Travel");
        assertEquals(Arrays.asList("Travel"), titles());
        assertEquals("1", text(R.id.countLabelFolders));
        // Item type 1 marks the stored row as a folder.
        assertEquals(1, store.getPage(travel).getItemType());

        // The empty name is refused, and the returned id is ignored since nothing was inserted.
        addFolder("");
        assertEquals("Enter a folder name.", toast());
        assertEquals(Arrays.asList("Travel"), titles());
        assertEquals("1", text(R.id.countLabelFolders));
        // nextPageId is still one past Travel, so the refused dialog used up no id.
        assertEquals(travel + 1, store.nextPageId());

        tap("Travel");
        long maps = addFolder("Maps");
        assertEquals(Arrays.asList("Maps"), titles());
        // A folder added inside Travel is listed only there and stores Travel's id as its folder
        // number.
        assertEquals(travel, store.getPage(maps).getFolderNum());
    }

    @Test
    public void renameChangesPageOrFolderRowAndDatabaseAndAnEmptyNameOnlyNotifies() throws Exception {
        savePage(store, "Old page", "https://example.org/", 0, "p.mht");
        launch();
        long folder = addFolder("Old folder");

        itemMenu("Old page", R.id.pageListNameChange);
        // Pages are renamed through the same folder-name field, which opens filled with the
        // current title.
        assertEquals("Old page", ((EditText) dialog().findViewById(R.id.folderNameEdit)).getText().toString());
        answer(R.id.folderNameEdit, "New page", DialogInterface.BUTTON_POSITIVE);
        itemMenu("Old folder", R.id.pageListNameChange);
        answer(R.id.folderNameEdit, "New folder", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("New folder", "New page"), titles());
        assertEquals("New page", store.getPageByFileName("p.mht").getTitle());
        assertEquals("New folder", store.getPage(folder).getTitle());

        itemMenu("New page", R.id.pageListNameChange);
        // An empty new name is refused with a toast and leaves both the row and the stored title
        // as they were.
        answer(R.id.folderNameEdit, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a name.", toast());
        assertEquals(Arrays.asList("New folder", "New page"), titles());
        assertEquals("New page", store.getPageByFileName("p.mht").getTitle());
    }

    @Test
    public void deleteRemovesAPageOrAFolderWithAllBeneathAndInAllPagesOnlyThatPage() throws Exception {
        savePage(store, "Keep", "https://example.org/k", 0, "keep.mht");
        savePage(store, "Lone", "https://example.org/l", 0, "lone.mht");
        launch();
        long box = addFolder("Box");
        tap("Box");
        long inner = addFolder("Inner");
        // These pages are written straight to the store inside Box and Inner; Inner was created
        // while Box was open, so it is nested in Box.
        savePage(store, "In box", "https://example.org/b", box, "box.mht");
        savePage(store, "In inner", "https://example.org/i", inner, "inner.mht");
        click(activity, R.id.folderRootHome);

        itemMenu("Lone", R.id.pageListDelete);
        // ok confirms the prompt; the page loses its row, its file in pageDir and its stored
        // entry, and a lookup of a removed file name gives an item whose id is 0.
        ok();
        assertEquals(Arrays.asList("Box", "Keep"), titles());
        assertFalse(new File(pageDir(), "lone.mht").exists());
        assertEquals(0, store.getPageByFileName("lone.mht").getItemId());
        // Only Keep is counted, since the pages inside Box are not on this level.
        assertEquals("1", text(R.id.countLabelPages));

        // Deleting Box also removes Inner, both pages beneath them and their files.
        itemMenu("Box", R.id.pageListDelete);
        ok();
        assertEquals(Arrays.asList("Keep"), titles());
        assertEquals("0", text(R.id.countLabelFolders));
        for (long id : new long[] {box, inner}) assertEquals(0, store.getPage(id).getItemId());
        for (String name : new String[] {"box.mht", "inner.mht"}) {
            assertFalse(new File(pageDir(), name).exists());
            assertEquals(0, store.getPageByFileName(name).getItemId());
        }

        long shelf = addFolder("Shelf");
        savePage(store, "On shelf", "https://example.org/s", shelf, "shelf.mht");
        savePage(store, "Gone", "https://example.org/g", 0, "gone.mht");
        click(activity, R.id.foldersOrPages);
        assertEquals(Arrays.asList("Gone", "On shelf", "Keep"), titles());
        // In the all-pages list, a delete removes only the chosen page; pages at the top level and
        // in other folders keep their files and entries.
        itemMenu("Gone", R.id.pageListDelete);
        ok();
        assertEquals(Arrays.asList("On shelf", "Keep"), titles());
        assertFalse(new File(pageDir(), "gone.mht").exists());
        for (String name : new String[] {"shelf.mht", "keep.mht"}) {
            assertTrue(new File(pageDir(), name).exists());
            assertTrue(store.getPageByFileName(name).getItemId() > 0);
        }
        assertEquals("2", text(R.id.countLabelPages));
    }
}
