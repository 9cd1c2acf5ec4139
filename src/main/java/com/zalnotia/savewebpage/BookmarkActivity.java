/*
 * Shows one folder's bookmarks and subfolders at a time, highest order_num first, and carries out
 * the actions its list adapters ask for through the public methods below. currentFolderId is the
 * state they share: loadBookmarks sets it, and adding, moving, the back key and resuming all
 * reload that folder. Each reload builds a new BookmarkListAdapter over a fresh query, while
 * rename and delete change the current adapter in place by row index. The first list appears from
 * onResume, not onCreate, so every return to the screen rereads the database and applies the theme
 * colours again.
 */
package com.zalnotia.savewebpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.db.Bookmark;
import com.zalnotia.savewebpage.db.BookmarkFolderAdapter;
import com.zalnotia.savewebpage.db.BookmarkListAdapter;
import com.zalnotia.savewebpage.db.PageDatabase;
import com.zalnotia.savewebpage.util.ActivityTheme;

import java.util.List;

/**
 * Bookmarks screen: the bookmarks and folders of the current folder, in custom order.
 */
public class BookmarkActivity extends AppCompatActivity {

    private Context context = this;
    private final BookmarkActivity activity = this;

    private PageDatabase pageStore;
    private BookmarkListAdapter bookmarkAdapter;
    /**
     * Only the most recently shown dialog is kept, so dismissDialog and onDestroy can close only
     * that one.
     */
    private AlertDialog currentDialog;

    /**
     * Id 0 stands for the root (home) folder.
     */
    private long currentFolderId = 0;

    // Load bookmarks list; the adapter's up/down work in order_num DESC.
    private void loadBookmarks(long folderId) {
        // Set before querying so later reloads, new folders and the back key all act on the folder
        // now shown.
        currentFolderId = folderId;
        List<Bookmark> bookmarks = pageStore.queryBookmarks(folderId, "order_num", "DESC", "", true);
        RecyclerView listView = findViewById(R.id.bookmarkList);
        // Each load replaces the adapter, passing it the same sort column the query used.
        bookmarkAdapter = new BookmarkListAdapter(bookmarks, this, pageStore, "order_num");
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(bookmarkAdapter);
    }

    // Show add folder dialog
    private void showAddFolderDialog() {
        // A dialog cannot be shown on an activity that is finishing, so the request is dropped.
        if (activity.isFinishing()) return;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_folder, ((ViewGroup) this.findViewById(R.id.dialog_root)));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_add_folder_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.dialog_add_folder_yes, (dialogInterface, i) -> {
            EditText nameEdit = dialogView.findViewById(R.id.folderNameEdit);
            String newFolderName = nameEdit.getText().toString();
            // An empty name only shows a notice; the dialog still closes, because an AlertDialog
            // button dismisses it after the listener runs.
            if (newFolderName.isEmpty()) {
                Toast.makeText(this, R.string.dialog_add_folder_no_name_notice, Toast.LENGTH_SHORT).show();
                return;
            }

            long now = System.currentTimeMillis();
            Bookmark newFolder = new Bookmark();
            newFolder.setCreated(now);
            newFolder.setUpdated(now);
            newFolder.setViewed(now);
            newFolder.setTitle(newFolderName);
            // With the list in order_num DESC, 100 times the next id puts the new folder above
            // items numbered the same way before it, e.g. next id 4 gives 400, which lists above
            // 300.
            newFolder.setOrderNum(100 * pageStore.nextBookmarkId());
            // The folder is created inside the folder being shown, which is 0 at home.
            newFolder.setFolderNum(currentFolderId);
            newFolder.setIsFolder(1);
            pageStore.insertBookmark(newFolder);

            // A full reload places the new folder at its sorted position instead of appending it.
            loadBookmarks(currentFolderId);
        });
        builder.setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        currentDialog = builder.show();
    }

    // Delete a bookmark, or a folder with all beneath it
    private void deleteBookmark(Bookmark bookmark) {
        // Children are deleted first, depth first, so a nested folder is emptied before its own
        // row goes; a plain bookmark goes straight to its own delete.
        if (bookmark.getIsFolder() == 1) {
            for (Bookmark child : pageStore.queryBookmarks(bookmark.getId(), "order_num", "DESC", "", true)) {
                deleteBookmark(child);
            }
        }
        pageStore.deleteBookmark(bookmark.getId());
    }

    // Dismiss current dialog
    private void dismissDialog() {
        // Does nothing when no dialog was ever shown or the last one has already closed.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    // ----------------------------------------------------------------
    // Below are methods that can be called from adapters
    // ----------------------------------------------------------------

    // Show move bookmark select folder dialog
    public void showFolderPicker(long id) {
        if (activity.isFinishing()) return;

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_folder, ((ViewGroup) this.findViewById(R.id.dialog_root)));

        RecyclerView folderListView = dialogView.findViewById(R.id.simpleFolderList);
        folderListView.setLayoutManager(new LinearLayoutManager(this));
        folderListView.setAdapter(new BookmarkFolderAdapter(pageStore.listFoldersExcept(id), this, id, pageStore));

        Button addToRoot = dialogView.findViewById(R.id.addPageToHome);
        // Home is folder 0, which has no row in the picker, so this button moves the item there
        // directly.
        addToRoot.setOnClickListener(view -> moveBookmarks(id, 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_select_folder_title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        currentDialog = builder.show();
    }

    // Move a bookmark into a folder (0 is home)
    public void moveBookmarks(long fromId, long toId) {
        // The stored record is read again by id and only its folder changes before it is written
        // back.
        Bookmark bookmark = pageStore.getBookmark(fromId);
        bookmark.setFolderNum(toId);
        pageStore.updateBookmark(fromId, bookmark);

        // Reloading the shown folder drops the item from view once it has left that folder; the
        // picker is closed afterwards.
        loadBookmarks(currentFolderId);
        dismissDialog();
    }

    // Open a bookmark in the web view, counting the view and its time
    public void openBookmark(Bookmark bookmark) {
        // The count and view time are saved before the web screen starts, so they are kept
        // whatever happens there.
        bookmark.setViewCount(bookmark.getViewCount() + 1);
        bookmark.setViewed(System.currentTimeMillis());
        pageStore.updateBookmark(bookmark.getId(), bookmark);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("PAGE_URL", bookmark.getUrl());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Open folder's bookmarks
    public void enterFolder(Bookmark bookmark) {
        loadBookmarks(bookmark.getId());
    }

    // Show rename dialog
    @SuppressLint("InflateParams")
    public void showRenameDialog(Bookmark bookmark, int index) {
        if (activity.isFinishing()) return;

        // Reuses the add-folder layout for its text field, inflated without a parent, and fills it
        // with the current title.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_folder, null, false);
        EditText nameEdit = dialogView.findViewById(R.id.folderNameEdit);
        nameEdit.setText(bookmark.getTitle());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_rename_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.common_ok, (dialog, which) -> {
            String newName = nameEdit.getText().toString();
            // An empty name leaves the stored title unchanged and only shows a notice.
            if (newName.isEmpty()) {
                Toast.makeText(context, R.string.dialog_rename_notice, Toast.LENGTH_SHORT).show();
            } else {
                bookmark.setUpdated(System.currentTimeMillis());
                bookmark.setTitle(newName);
                pageStore.updateBookmark(bookmark.getId(), bookmark);
                // The row is updated in place rather than by a reload, so index must still match
                // the adapter's current list.
                bookmarkAdapter.setItemName(index, newName);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // Ask user again for deletion
    public void confirmDelete(Bookmark bookmark, int index) {
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_delete_confirm_title);
        builder.setMessage(R.string.dialog_delete_confirm_message);
        builder.setPositiveButton(R.string.common_delete, (dialog, which) -> {
            // The database delete, folder contents included, comes first; then only that row is
            // removed from the shown list, without a reload.
            deleteBookmark(bookmark);
            bookmarkAdapter.removeAt(index);
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // ----------------------------------------------------------------
    // Below are public or protected methods that are overridden
    // ----------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        // The store is fetched once here; the list itself is first loaded in onResume.
        pageStore = PageDatabase.getInstance(context);
        findViewById(R.id.addFolder).setOnClickListener(view -> showAddFolderDialog());
    }

    @Override
    protected void onDestroy() {
        // Closes any dialog still open so it does not outlive the activity's window.
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up to the parent folder; at home it leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentFolderId != 0) {
            // The shown folder's own record holds its parent, so each press climbs one level, e.g.
            // from a folder inside Trips to Trips, then to home.
            loadBookmarks(pageStore.getBookmark(currentFolderId).getFolderNum());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both the theme and the list are redone on every resume, so colour changes and edits made
        // on other screens show on return.
        ActivityTheme.applyTheme(context, activity);
        loadBookmarks(currentFolderId);
    }
}
