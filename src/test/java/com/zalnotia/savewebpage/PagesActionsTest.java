/*
 * Robolectric tests of MainActivity's saved-pages list: moving items through the folder picker, up
 * and down in custom order, bulk selection, opening and sharing a saved file, handling shared or
 * viewed intents, the exit and review dialogs, and the storage permission flow. Pages are written
 * with savePage, folders are added through the screen's own dialog, and the list is read by laying
 * out the RecyclerView and walking its child rows. Each test starts from freshStore.
 */
package com.zalnotia.savewebpage;

import static com.zalnotia.savewebpage.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.db.PageDatabase;
import com.zalnotia.savewebpage.db.PageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.LastPopup.class)
public class PagesActionsTest {

    private PageDatabase store;

    @Before
    public void setUp() throws Exception {
        store = freshStore();
    }

    private static MainActivity launch() {
        return start(MainActivity.class, new Intent(app(), MainActivity.class));
    }

    /**
     * Goes through the screen's add-folder button and dialog, so folders get whatever numbering
     * the screen gives them.
     */
    private static void addFolder(MainActivity activity, String name) {
        click(activity, R.id.addFolder);
        answer(R.id.folderNameEdit, name, DialogInterface.BUTTON_POSITIVE);
    }

    /** The row at i after a fresh layout of the list (or of the picker's folder list). */
    private static View row(RecyclerView list, int i) {
        // Robolectric does no layout by itself; measuring and laying out here creates the child
        // rows that getChildAt reads, in on-screen order.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    private static String titles(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.pageList);
        // Called only to lay the list out before its children are counted.
        row(list, 0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.pageTitle);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.folderTitle);
            sb.append(i > 0 ? "," : "").append(title.getText());
        }
        return sb.toString();
    }

    private static void menu(MainActivity activity, int i, int item) {
        row(activity.findViewById(R.id.pageList), i).findViewById(R.id.itemMenu).performClick();
        // Item 0 opens the popup without choosing anything, so a test can inspect the menu's
        // items.
        if (item != 0) choose(item);
    }

    private static void pickFolder(int i) {
        row(dialog().findViewById(R.id.simpleFolderList), i).performClick();
        settle();
    }

    private static void tapRow(MainActivity activity, int i) {
        row(activity.findViewById(R.id.pageList), i).performClick();
        settle();
    }

    private static void back(MainActivity activity) {
        // Dispatched as a key event rather than a direct onKeyDown call, so it takes the
        // activity's normal key path.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private long idOf(String title) {
        // Scans ids 1 to 49; -1 means no such title, which the delete checks use to show records
        // are gone.
        for (long id = 1; id < 50; id++) if (title.equals(store.getPage(id).getTitle())) return id;
        return -1;
    }

    @Test
    public void folderPickerMovesAnItemIntoAFolderAndBackHome() throws Exception {
        PageItem page = savePage(store, "News", "https://example.org/", 0, "n.mht");
        MainActivity activity = launch();
        addFolder(activity, "Alpha");
        addFolder(activity, "Beta");
        // Folders list above pages, the newer folder first.
        assertEquals("Beta,Alpha,News", titles(activity));

        menu(activity, 0, R.id.pageListSetFolder);
        RecyclerView picker = dialog().findViewById(R.id.simpleFolderList);
        // With two folders the picker offers only one while Beta is being moved, so a folder is
        // not offered as its own target.
        assertEquals(1, picker.getAdapter().getItemCount());
        pickFolder(0);
        assertEquals(idOf("Alpha"), store.getPage(idOf("Beta")).getFolderNum());

        menu(activity, 1, R.id.pageListSetFolder);
        // Now News is moved and both folders are offered; picking row 1 puts it into Alpha and
        // closes the picker.
        assertEquals(2, ((RecyclerView) dialog().findViewById(R.id.simpleFolderList)).getAdapter().getItemCount());
        pickFolder(1);
        assertFalse(dialog().isShowing());
        assertEquals(idOf("Alpha"), store.getPage(page.getItemId()).getFolderNum());
        assertEquals("Alpha", titles(activity));
        // Only Alpha is left at home, and the page count there reads 0.
        assertEquals("0", ((TextView) activity.findViewById(R.id.countLabelPages)).getText().toString());

        // Entering Alpha shows Beta and News; the picker's home button sends News back to folder
        // 0.
        tapRow(activity, 0);
        assertEquals("Beta,News", titles(activity));
        menu(activity, 1, R.id.pageListSetFolder);
        dialog().findViewById(R.id.addPageToHome).performClick();
        settle();
        assertEquals(0, store.getPage(page.getItemId()).getFolderNum());
        assertEquals("Beta", titles(activity));
    }

    @Test
    public void upAndDownReorderPagesInCustomOrderOnly() throws Exception {
        MainActivity activity = launch();
        addFolder(activity, "F");
        PageItem p1 = savePage(store, "P1", "https://example.org/1", 0, "1.mht");
        PageItem p2 = savePage(store, "P2", "https://example.org/2", 0, "2.mht");
        PageItem p3 = savePage(store, "P3", "https://example.org/3", 0, "3.mht");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        p3.setThumbnail(jpeg.toByteArray());
        store.updatePage(p3.getItemId(), p3);
        // The pages were saved after the first launch, so the screen is opened again to read them;
        // newer pages list first, under the folder.
        activity = launch();
        assertEquals("F,P3,P2,P1", titles(activity));

        // Up on P1 swaps it with P2, and F stays on top.
        menu(activity, 3, R.id.pageListUp);
        assertEquals("F,P3,P1,P2", titles(activity));
        // The first thumbnail view is in P3's row, which has the JPEG set above.
        assertNotNull(((ImageView) activity.findViewById(R.id.pageList).findViewById(R.id.pageThumb)).getDrawable());
        menu(activity, 1, R.id.pageListDown);
        assertEquals("F,P1,P3,P2", titles(activity));
        // Rows are rebound in place; the thumbnail goes with P3 and leaves P1's row.
        assertNull(((ImageView) activity.findViewById(R.id.pageList).findViewById(R.id.pageThumb)).getDrawable());
        // The stored sort keys follow the shown order, P1 above P3 above P2.
        assertTrue(store.getPage(p1.getItemId()).getSortKey() > store.getPage(p3.getItemId()).getSortKey());
        assertTrue(store.getPage(p3.getItemId()).getSortKey() > store.getPage(p2.getItemId()).getSortKey());

        // P1 is the top page and the folder above does not count, so up is refused with a notice
        // and a relaunch shows the order unchanged.
        menu(activity, 1, R.id.pageListUp);
        assertEquals(app().getString(R.string.notice_cannot_up), toast());
        activity = launch();
        assertEquals("F,P1,P3,P2", titles(activity));

        // Once the list is sorted by title, up and down are disabled in the row menu.
        click(activity, R.id.sortPages);
        choose(R.id.listSortTitle);
        menu(activity, 2, 0);
        assertFalse(LastPopup.last.getMenu().findItem(R.id.pageListUp).isEnabled());
        assertFalse(LastPopup.last.getMenu().findItem(R.id.pageListDown).isEnabled());
    }

    /** Each move is followed by Home, which reads the list back from the database. */
    @Test
    public void customOrderIsKeptWhenTheListIsReloadedAfterEachMove() throws Exception {
        // Saved in this order, newest first, the list starts as Yew, Pine, Oak; the same seven
        // moves as the bookmark test end at Pine, Yew, Oak.
        for (String title : new String[] {"Oak", "Pine", "Yew"}) savePage(store, title, "https://example.org/" + title, 0, title + ".mht");
        MainActivity activity = launch();
        for (String move : new String[] {"Pine up", "Oak up", "Yew up", "Oak up", "Yew up", "Pine down", "Yew down"}) {
            String[] m = move.split(" ");
            menu(activity, Arrays.asList(titles(activity).split(",")).indexOf(m[0]), m[1].equals("up") ? R.id.pageListUp : R.id.pageListDown);
            // The home button rereads the list from the database after each move.
            click(activity, R.id.folderRootHome);
        }
        assertEquals("Pine,Yew,Oak", titles(activity));
    }

    @Test
    public void bulkModeSelectsTogglesMovesDeletesAndBackLeavesIt() throws Exception {
        savePage(store, "A", "https://example.org/a", 0, "a.mht");
        savePage(store, "B", "https://example.org/b", 0, "b.mht");
        savePage(store, "C", "https://example.org/c", 0, "c.mht");
        MainActivity activity = launch();
        addFolder(activity, "Box");
        RecyclerView list = activity.findViewById(R.id.pageList);
        View bulk = activity.findViewById(R.id.mainBulkActionButtons);

        // With Box on top the rows are Box, C, B, A; a long press on C enters bulk mode and
        // selects it.
        row(list, 1).performLongClick();
        assertEquals(View.VISIBLE, bulk.getVisibility());
        assertTrue(((CheckBox) row(list, 1).findViewById(R.id.pageCheckBox)).isChecked());
        // Taps in bulk mode toggle selection: B ends selected, and A, tapped twice, ends
        // unselected.
        tapRow(activity, 2);
        tapRow(activity, 3);
        tapRow(activity, 3);
        assertFalse(((CheckBox) row(list, 3).findViewById(R.id.pageCheckBox)).isChecked());
        click(activity, R.id.mainBulkMove);
        // Both selected pages go into Box and bulk mode ends, leaving Box and A at home.
        pickFolder(0);
        assertEquals(View.GONE, bulk.getVisibility());
        assertEquals("Box,A", titles(activity));
        assertEquals(idOf("Box"), store.getPage(idOf("C")).getFolderNum());
        assertEquals(idOf("Box"), store.getPage(idOf("B")).getFolderNum());

        row(list, 1).performLongClick();
        // Back in bulk mode only leaves it, hiding the bar and the checkboxes.
        back(activity);
        assertEquals(View.GONE, bulk.getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.pageCheckBox).getVisibility());

        // Inside Box, B and C are selected and deleted after confirming; their records and files
        // go, while A's file stays.
        tapRow(activity, 0);
        row(list, 0).performLongClick();
        tapRow(activity, 1);
        click(activity, R.id.mainBulkDelete);
        ok();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noItemDescWrap).getVisibility());
        assertEquals(-1, idOf("B"));
        assertEquals(-1, idOf("C"));
        assertFalse(new File(pageDir(), "b.mht").exists());
        assertFalse(new File(pageDir(), "c.mht").exists());
        assertTrue(new File(pageDir(), "a.mht").exists());
    }

    @Test
    public void savedPageOpensInWebAndBrowserAndSharesItsFile() throws Exception {
        PageItem page = savePage(store, "Doc", "https://example.org/doc", 0, "doc.mht");
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // Taken before the tap so the stored view time can be checked as no earlier.
        long before = System.currentTimeMillis();

        tapRow(activity, 0);
        Intent web = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // A saved page opens by file name with type 0 and its id, and the tap counts one view.
        assertEquals("doc.mht", web.getStringExtra("FILE_NAME"));
        assertEquals(0, web.getIntExtra("TYPE", -1));
        assertEquals(page.getItemId(), web.getLongExtra("PAGE_ID", -1));
        PageItem stored = store.getPage(page.getItemId());
        assertEquals(1, stored.getViewCount());
        assertTrue(stored.getViewed() >= before);

        menu(activity, 0, R.id.pageListOpenBrowser);
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/doc"), browser.getData());

        // The host keeps external storage and its public folders apart; on a device one holds the other.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // Sharing wraps an ACTION_SEND in a chooser and streams the file through the app's file
        // provider as a content URI.
        menu(activity, 0, R.id.pageListShare);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.zalnotia.savewebpage.fileProvider", stream.getAuthority());

        // With the file gone, share shows a notice and starts nothing.
        new File(pageDir(), "doc.mht").delete();
        menu(activity, 0, R.id.pageListShare);
        assertEquals(app().getString(R.string.main_cant_share_no_file), toast());
        assertNull(shadow.getNextStartedActivity());
    }

    private static Intent sent(Intent intent) {
        // Launches a fresh MainActivity with the given intent and returns the first activity it
        // started, or null.
        MainActivity activity = start(MainActivity.class, intent.setClass(app(), MainActivity.class));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharedUrlAndViewedFileOpenInWebOtherwiseANotice() {
        Intent web = sent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.org/x"));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/x", web.getStringExtra("PAGE_URL"));
        // Shared text with no type and styled as a span is still read as the URL.
        web = sent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, new SpannableString("https://example.org/styled")));
        assertEquals("https://example.org/styled", web.getStringExtra("PAGE_URL"));

        // Text that is not a URL starts nothing and shows a notice.
        assertNull(sent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just words")));
        assertEquals(app().getString(R.string.main_notice_not_url), toast());

        // A viewed file URI is passed to the web screen unchanged as PAGE_URL.
        web = sent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///storage/emulated/0/a.mht")));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("file:///storage/emulated/0/a.mht", web.getStringExtra("PAGE_URL"));

        // A file URI with no path gives the path-failed notice.
        assertNull(sent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:"))));
        assertEquals(app().getString(R.string.notice_get_path_failed), toast());
    }

    @Test
    public void backAtHomeAsksToExitAndThirdAndTenthLaunchAskForAReview() {
        MainActivity first = launch();
        // The first launch shows no dialog; back at home asks to exit, and OK finishes the
        // activity.
        assertNull(ShadowDialog.getLatestDialog());
        back(first);
        ok();
        assertTrue(first.isFinishing());

        launch();
        // The third launch asks for a review; two OKs start a VIEW intent whose id query parameter
        // is the package name.
        MainActivity third = launch();
        assertEquals(app().getString(R.string.dialog_review_yes), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ok();
        assertEquals(app().getString(R.string.dialog_review_yes_ok), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ok();
        // This local hides the store field for the rest of the test.
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().getPackageName(), store.getData().getQueryParameter("id"));

        // A saved launch count of 9 makes the next launch the tenth.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(app().getString(R.string.appLaunchCount), 9).commit();
        MainActivity tenth = launch();
        // Declining leads to a second dialog whose OK opens an https page in the web screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.dialog_review_no_ok), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ok();
        Intent contact = shadowOf(tenth).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), contact.getComponent().getClassName());
        assertTrue(contact.getStringExtra("PAGE_URL").startsWith("https://"));
    }

    @Test
    public void storagePermissionIsAskedAndARefusalLeadsToSettingsOrANotice() throws Exception {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        savePage(store, "Doc", "https://example.org/doc", 0, "doc.mht");
        // The permission stays denied in the shadow for the whole test, so the launch requests it.
        shadowOf(app()).denyPermissions(permission);
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);

        // A denial with no rationale to show leads to a dialog whose OK opens this app's details
        // in Settings.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ok();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());

        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        // With a rationale to show, a denial gives only a notice and no dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app().getString(R.string.common_notice_storage_read_denied), toast());
        assertFalse(dialog().isShowing());

        // A granted result only shows a notice; the shadow still denies the permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app().getString(R.string.notice_storage_permission_allowed), toast());

        // Because the permission is still denied, tapping a page asks again, starts only
        // permission requests and leaves the view count at 0.
        tapRow(activity, 0);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
        }
        assertEquals(0, store.getPage(1).getViewCount());
    }
}
