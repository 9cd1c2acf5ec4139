/*
 * Shows the saved pages and folders as a list, lets the user browse, sort, search, rename, move
 * and delete them, and hands page opening, sharing and incoming links to other screens. Nearly
 * every change ends in loadPages, which queries the store on a worker thread and then rebuilds the
 * adapter, counts, search label and breadcrumb on the UI thread. Shared fields hold the current
 * folder, depth, sort, search and bulk-selection state, and both the adapters and the key handler
 * read and update them. Bulk mode is entered by enterBulkMode and left by the next loadPages call,
 * which clears the selection. The view mode and sort choice are kept in default shared
 * preferences, and onCreate reads them back before the first load in onResume.
 */
package com.zalnotia.savewebpage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.db.PageDatabase;
import com.zalnotia.savewebpage.db.PageFolderAdapter;
import com.zalnotia.savewebpage.db.PageItem;
import com.zalnotia.savewebpage.db.PageListAdapter;
import com.zalnotia.savewebpage.util.ActivityTheme;
import com.zalnotia.savewebpage.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An incoming share or view intent is routed to WebViewActivity. The list is reloaded at the home
 * level on each resume.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Both this field and activity point at this instance, so dialogs, intents and runOnUiThread
     * calls can use either one.
     */
    private Context context = this;
    private final MainActivity activity = this;

    /**
     * Request code for the storage permission request. onRequestPermissionsResult shows the
     * "allowed" toast only when a grant comes back with this code.
     */
    private final int storageRequestCode = 1000;

    // view related
    private TextView titleText;
    /**
     * Switches between the folder tree and the flat all-pages list. Its icon shows which mode is
     * active.
     */
    private ImageButton foldersOrPagesButton;
    private ImageButton sortButton;
    private ImageButton addFolderButton;

    /**
     * The breadcrumb uses up to three labels. Label 3 holds the current folder name and label 2
     * the parent name; loadPages only sets the visibility of label 1. Tapping label 2 goes up one
     * level.
     */
    private TextView folderRootLabel1;
    private TextView folderRootLabel2;
    private TextView folderRootLabel3;
    private TextView folderCountLabel;
    private TextView pageCountLabel;
    private ImageButton searchButton;
    private TextView searchWordLabel;
    /**
     * Progress overlay. It is shown when a load or delete starts and hidden from the UI-thread
     * callback when it ends.
     */
    private ConstraintLayout progressLayout;

    /**
     * The bulk move and delete buttons are only visible in bulk mode. Both are enabled while the
     * selection holds at least one item.
     */
    private ConstraintLayout bulkActionButtonsLayout;
    private Button bulkMoveButton;
    private Button bulkDeleteButton;

    private SharedPreferences preferences;

    /**
     * Shared database instance, taken from PageDatabase.getInstance in onCreate. It is queried
     * from worker threads as well as from the UI thread.
     */
    private PageDatabase pageStore;
    /**
     * Recreated on every loadPages call. Delete and rename then change this current adapter in
     * place by position.
     */
    private PageListAdapter pageAdapter;

    /**
     * The most recent dialog stored here. dismissDialog and onDestroy close it, and
     * showReviewPrompt will not open while it is still showing.
     */
    private AlertDialog currentDialog;

    // other variables
    private boolean isFolderList = true;
    /**
     * Id of the folder being shown. 0 is treated as the home level: the home crumb, the "add to
     * home" move target and the back-key check all use 0.
     */
    private long currentFolderId = 0;
    /**
     * Column name passed to the store for ordering. It is restored from preferences and replaced
     * by each sort-menu choice through loadPages.
     */
    private String sortColumn = "order_num";
    private String sortOrder = "DESC";
    /**
     * Set when loadPages runs with a non-empty keyword and cleared by clearSearch. The search
     * button and the back key each act differently depending on its value.
     */
    private boolean isSearching = false;
    /**
     * Persisted launch counter. It is read in onCreate and drives when the review prompt appears.
     */
    private int launchCount = 0;

    /**
     * Breadcrumb depth below home. loadPages adds its add argument to it (+1 on entering a folder,
     * -1 on going up) and resets it to 0 at home or in all-pages mode.
     */
    private int folderDepth = 0;
    private boolean isBulkMode = false;
    /**
     * Null outside bulk mode. enterBulkMode creates it and loadPages sets it back to null, so the
     * selection methods work only after enterBulkMode has run.
     */
    private List<PageItem> selectedPages = null;

    // Show rate dialog
    private void showRateDialog() {
        // A dialog built on a finishing activity cannot be shown, so this returns early.
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_review_yes_title);
        builder.setMessage(R.string.dialog_review_yes_text);
        builder.setPositiveButton(R.string.dialog_review_yes_ok, (dialog, which) -> {
            // Builds a store details page address that carries this app's package name as the id
            // query parameter. The address is opened with a view intent.
            Uri uri = Uri.parse("https://play.google.com/store/apps/details")
                    .buildUpon()
                    .appendQueryParameter("id", getPackageName())
                    .build();
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
        builder.setNegativeButton(R.string.dialog_review_yes_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // Show review check dialog
    private void showReviewPrompt() {
        if (activity.isFinishing()) return;

        // Does not stack on top of another visible dialog. On a launch where something else is
        // showing, this prompt is skipped for that launch.
        if (currentDialog != null && currentDialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_review_title);
        builder.setMessage(R.string.dialog_review_text);
        // A "yes" answer leads to the rating dialog and a "no" answer to the contact dialog. Each
        // one replaces currentDialog.
        builder.setPositiveButton(R.string.dialog_review_yes, (dialog, which) -> showRateDialog());
        builder.setNegativeButton(R.string.dialog_review_no, (dialog, which) -> showContactDialog());
        currentDialog = builder.show();
    }

    // Toggle search function on/off
    private void toggleSearch() {
        // While a filter is active, the button clears the filter by reloading the current folder
        // with an empty keyword. When no filter is active, it asks for a keyword.
        if (isSearching) {
            PageItem currentFolder = pageStore.getPage(currentFolderId);
            loadPages(currentFolder.getItemId(), 0, sortColumn, sortOrder, "");
            clearSearch();
        } else {
            showSearchDialog();
        }
    }

    // Show storage permission dialog
    private void showStoragePermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_storage_permission_again_title);
        builder.setMessage(R.string.dialog_storage_permission_again_message);
        // OK opens this app's system settings page, where the user can grant a permission that can
        // no longer be requested in-app.
        builder.setPositiveButton(R.string.common_ok, (dialog, which) -> openAppSettings());
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // Toggle folder list/page list on/off
    private void toggleFolderList() {
        // Flips the mode, saves it to preferences so the next onCreate restores it, and reloads.
        // loadPages resets the folder and depth to 0 when the flat list is selected.
        if (isFolderList) {
            titleText.setText(getResources().getString(R.string.main_activity_title_all_pages));
            foldersOrPagesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_pages));
            preferences.edit().putBoolean(getResources().getString(R.string.mainIsFolderList), false).apply();
            isFolderList = false;
        } else {
            titleText.setText(getResources().getString(R.string.main_activity_title));
            foldersOrPagesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_folders));
            preferences.edit().putBoolean(getResources().getString(R.string.mainIsFolderList), true).apply();
            isFolderList = true;
        }
        loadPages(currentFolderId, 0, sortColumn, sortOrder, "");
    }

    // Flatten the list of pages to delete
    private List<PageItem> flattenPages(List<PageItem> pageList, List<PageItem> resultList) {
        // Depth-first walk that appends each item before its contents. Items with itemType 1
        // (folders) are expanded recursively through the store. Example: folder A holding page p
        // and subfolder B with page q yields A, then A's children in query order, with B followed
        // directly by q.
        for (PageItem item : pageList) {
            resultList.add(item);
            if (item.getItemType() == 1) {
                List<PageItem> childList = pageStore.queryPages(item.getItemId(), sortColumn, sortOrder, "", true);
                flattenPages(childList, resultList);
            }
        }
        // The caller's list is filled and also returned, so the result can be used either way.
        return resultList;
    }

    // Delete pages (*if it's a folder, delete sub contents too)
    private void deletePage(PageItem page, int index) {
        showProgress();

        // Saved files are resolved under this public directory, which is built from the app and
        // page directory names. The same root is used in sharePage.
        File dirRoot = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/");

        // Delete list
        List<PageItem> deleteList = new ArrayList<>();

        // Bulk mode deletes everything in selectedPages, with subfolder contents included. Single
        // mode deletes the given page and everything under it, then updates the adapter at index
        // without a full reload.
        if (isBulkMode) {
            // delete in bulk
            Thread thread = new Thread(() -> {
                // File and database work runs off the UI thread. A missing file is skipped, but
                // the database row is still deleted.
                flattenPages(selectedPages, deleteList);
                for (PageItem item : deleteList) {
                    if (item.getLocalPath() != null) {
                        File deleteFile = new File(dirRoot, item.getLocalPath());
                        if (deleteFile.exists()) deleteFile.delete();
                    }
                    pageStore.deletePage(item.getItemId(), item.getLocalPath());
                }

                activity.runOnUiThread(() -> {
                    // A bulk delete can touch any row, so the list is fully reloaded. That reload
                    // also ends bulk mode.
                    loadPages(currentFolderId, 0, sortColumn, sortOrder, "");
                    hideProgress();
                });
            });
            thread.start();
        } else {
            // delete single item only
            Thread thread = new Thread(() -> {
                deleteList.add(page);

                // The child query runs even when the item is a plain page. Whatever it returns is
                // deleted along with the page.
                List<PageItem> childList = pageStore.queryPages(page.getItemId(), sortColumn, sortOrder, "", true);
                flattenPages(childList, deleteList);
                for (PageItem item : deleteList) {
                    if (item.getLocalPath() != null) {
                        File deleteFile = new File(dirRoot, item.getLocalPath());
                        if (deleteFile.exists()) deleteFile.delete();
                    }
                    pageStore.deletePage(item.getItemId(), item.getLocalPath());
                }

                activity.runOnUiThread(() -> {
                    // Only the deleted row is removed from the current adapter, so the index must
                    // still match the adapter position when this callback runs.
                    pageAdapter.removeAt(index);

                    if (isFolderList) {
                        // getFolderNum of the deleted item is its parent, so the counts refresh
                        // for the folder the item sat in.
                        int folderCount = pageStore.countPages(page.getFolderNum(), 1, "");
                        folderCountLabel.setText(String.valueOf(folderCount));
                    }

                    // In the flat list the page count is taken from the adapter, which already
                    // reflects the removal. In the folder tree it is recounted from the store.
                    int pageCount = isFolderList ? pageStore.countPages(page.getFolderNum(), 0, "") : pageAdapter.getItemCount();
                    pageCountLabel.setText(String.valueOf(pageCount));

                    hideProgress();
                });
            });
            thread.start();
        }
    }

    // Show sort options
    private void showSortMenu(View view) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.page_list_sort_menu);

        // Defaults to the custom order (order_num, DESC), which the custom item keeps. Title and
        // URL sort ascending and the rest descending. Example: picking Title saves "title"/"ASC"
        // and reloads with that pair.
        popup.setOnMenuItemClickListener(item -> {
            String list = "order_num";
            String sort = "DESC";

            if (item.getItemId() == R.id.listSortViewCount) list = "view_count";
            if (item.getItemId() == R.id.listSortRecent) list = "viewed";
            if (item.getItemId() == R.id.listSortTitle) {
                list = "title";
                sort = "ASC";
            }
            if (item.getItemId() == R.id.listSortUrl) {
                list = "url";
                sort = "ASC";
            }
            if (item.getItemId() == R.id.listSortCreated) {
                list = "created";
                sort = "DESC";
            }
            if (item.getItemId() == R.id.listSortUpdated) {
                list = "updated";
                sort = "DESC";
            }
            if (item.getItemId() == R.id.listSortDataSize) {
                list = "data_size";
                sort = "DESC";
            }

            // The choice is saved before reloading so that it survives a restart. loadPages then
            // copies it into sortColumn and sortOrder.
            preferences.edit().putString(getResources().getString(R.string.mainSortColumn), list)
                    .putString(getResources().getString(R.string.mainAscOrDesc), sort).apply();
            loadPages(currentFolderId, 0, list, sort, "");

            return false;
        });
        // The checked-label titles are set after show, from the sortColumn that is active before
        // any new choice is made.
        popup.show();

        // Check selected sort list item
        if (sortColumn.equals("order_num")) popup.getMenu().findItem(R.id.listSortCustom).setTitle(R.string.common_sort_label_custom_checked);
        if (sortColumn.equals("view_count")) popup.getMenu().findItem(R.id.listSortViewCount).setTitle(R.string.common_sort_label_view_count_checked);
        if (sortColumn.equals("viewed")) popup.getMenu().findItem(R.id.listSortRecent).setTitle(R.string.common_sort_label_viewed_checked);
        if (sortColumn.equals("title")) popup.getMenu().findItem(R.id.listSortTitle).setTitle(R.string.common_sort_label_title_checked);
        if (sortColumn.equals("url")) popup.getMenu().findItem(R.id.listSortUrl).setTitle(R.string.common_sort_label_url_checked);
        if (sortColumn.equals("created")) popup.getMenu().findItem(R.id.listSortCreated).setTitle(R.string.common_sort_label_created_checked);
        if (sortColumn.equals("updated")) popup.getMenu().findItem(R.id.listSortUpdated).setTitle(R.string.common_sort_label_updated_checked);
        if (sortColumn.equals("data_size")) popup.getMenu().findItem(R.id.listSortDataSize).setTitle(R.string.common_sort_label_data_size_checked);
    }

    // Show add folder dialog
    private void showAddFolderDialog() {
        if (activity.isFinishing()) return;

        // The new view is inflated with the dialog_root view as parent. The name field is read
        // back from this same view when OK is pressed.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_folder, ((ViewGroup) this.findViewById(R.id.dialog_root)));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_add_folder_title);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.dialog_add_folder_yes, (dialogInterface, i) -> {
            EditText nameEdit = dialogView.findViewById(R.id.folderNameEdit);
            String newFolderName = nameEdit.getText().toString();

            // An empty name only shows a toast. The AlertDialog button still closes the dialog,
            // and nothing is inserted.
            if (newFolderName.isEmpty()) {
                Toast.makeText(this, R.string.dialog_add_folder_no_name_notice, Toast.LENGTH_SHORT).show();
                return;
            }

            long now = System.currentTimeMillis();
            PageItem newFolder = new PageItem();
            newFolder.setSavedTime(now);
            newFolder.setLastUpdated(now);
            newFolder.setViewed(now);
            newFolder.setTitle(newFolderName);
            newFolder.setPageType(0);
            // The sort key is scaled from the next id. Example: with a next id of 7, the key is
            // 700.
            newFolder.setSortKey(100 * pageStore.nextPageId());
            // The parent folder id. Every parent lookup in this class (breadcrumb, the parent
            // crumb, the back key, the counts after a delete) reads it back through getFolderNum.
            newFolder.setFolderNum(currentFolderId);
            // Type 1 marks the item as a folder. flattenPages and selectedIdsCsv test for that
            // same value.
            newFolder.setItemType(1);
            pageStore.insertPage(newFolder);

            // The list is reloaded in place at the same folder and depth, so the new folder shows
            // up with the current sort.
            loadPages(currentFolderId, 0, sortColumn, sortOrder, "");
        });
        builder.setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    // Increment app launch count
    private void incrementLaunchCount() {
        // Increment count
        launchCount++;
        // The count is persisted on each fresh launch, so the thresholds below are reached across
        // separate app starts.
        preferences.edit().putInt(getResources().getString(R.string.appLaunchCount), launchCount).apply();

        // Check if to show review dialog
        if (launchCount == 3 || launchCount == 10) showReviewPrompt();
    }

    // Dismiss current dialog
    private void dismissDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    // Get csv list of ids of pages selected in bulk mode
    private String selectedIdsCsv() {
        // Builds a comma-separated list of the selected folder ids only. Pages are skipped.
        // Example: folders 4 and 9 plus a page give "4,9". The trailing comma is cut off, and a
        // selection with no folders gives "".
        StringBuilder sb = new StringBuilder();
        for (PageItem item : selectedPages) {
            if (item.getItemType() == 1) {
                sb.append(item.getItemId()).append(",");
            }
        }
        if (sb.length() == 0) return "";
        return sb.substring(0, sb.length() - 1);
    }

    // Open app settings screen
    private void openAppSettings() {
        // The package URI makes the settings app open this app's own details page. NEW_TASK is
        // required because the activity is started from the application context.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    // Clear search filter
    private void clearSearch() {
        // Resets only the search UI and the flag. The caller is responsible for reloading the list
        // without the keyword.
        searchWordLabel.setVisibility(View.GONE);
        searchWordLabel.setText(null);
        searchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search));
        isSearching = false;
    }

    // Show exit dialog
    private void showExitDialog() {
        if (activity.isFinishing()) return;

        // The OK button closes the dialog and then finishes the activity. This is reached from the
        // back key at the home level.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.main_dialog_app_finish_message);
        builder.setPositiveButton(R.string.common_ok, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // Show contact dialog
    private void showContactDialog() {
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_review_no_title);
        builder.setMessage(R.string.dialog_review_no_text);
        builder.setPositiveButton(R.string.dialog_review_no_ok, (dialog, which) -> {
            // The contact page opens inside the app's own WebViewActivity through PAGE_URL.
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("PAGE_URL", "https://appmaker.example/contact/?app=SaveWebPage");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        builder.setNegativeButton(R.string.dialog_review_no_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // ----------------------------------------------------------------
    // Below are methods that can be called from adapters
    // ----------------------------------------------------------------

    // Show move page select folder dialog
    public void showFolderPicker(long currentId) {
        // Lists the folders the selection can be moved into. Tapping the home button moves it to
        // id 0. The dialog is kept in currentDialog so that movePages can close it.
        if (this.activity.isFinishing()) return;

        List<PageItem> folders;

        // get folder list
        if (isBulkMode) folders = pageStore.listFoldersExcludingIds(selectedIdsCsv());
        else folders = pageStore.listFoldersExcludingIds(String.valueOf(currentId));

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_folder, ((ViewGroup) this.findViewById(R.id.dialog_root)));

        RecyclerView folderListView = dialogView.findViewById(R.id.simpleFolderList);
        PageFolderAdapter folderAdapter = new PageFolderAdapter(folders, this, currentId, this.pageStore);
        folderListView.setLayoutManager(new LinearLayoutManager(this));
        folderListView.setAdapter(folderAdapter);

        Button addToRoot = dialogView.findViewById(R.id.addPageToHome);
        addToRoot.setOnClickListener(view -> movePages(currentId, 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.dialog_select_folder_title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        currentDialog = builder.show();
    }

    // Go to a folder
    public void navigateTo(long id, int add) {
        // add is the change in breadcrumb depth: 1 when entering a folder, -1 when going up, 0
        // when staying at the same level.
        loadPages(id, add, sortColumn, sortOrder, "");
    }

    // Load pages list
    public void loadPages(long folderId, int add, String sort, String asc, String keyword) {
        // Loads the list for folderId and sets the keyword filter in effect. It also ends bulk
        // mode and records the folder, depth and sort as current state, so later reloads use them.
        showProgress();

        // Any reload ends bulk mode. The toolbar buttons hidden by enterBulkMode come back and the
        // selection is dropped.
        if (isBulkMode) {
            addFolderButton.setVisibility(View.VISIBLE);
            sortButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            foldersOrPagesButton.setVisibility(View.VISIBLE);

            isBulkMode = false;
            selectedPages = null;

            bulkActionButtonsLayout.setVisibility(View.GONE);
        }

        Thread thread = new Thread(()-> {
            // Folder and depth are updated on the worker thread before the query. The flat list
            // forces both to 0, so its breadcrumb is hidden.
            currentFolderId = folderId;
            folderDepth += add;
            if (isFolderList == false) {
                currentFolderId = 0;
                folderDepth = 0;
            }
            sortColumn = sort;
            sortOrder = asc;
            // The query uses the folderId argument and isFolderList. In folder mode, a non-empty
            // keyword limits the items to matches.
            List<PageItem> pageList = pageStore.queryPages(folderId, sortColumn, sortOrder, keyword, isFolderList);
            this.activity.runOnUiThread(()-> {
                RecyclerView pageListView = findViewById(R.id.pageList);
                // A new adapter is created each time, which carries the sort column. Later
                // in-place edits such as removeAt and setItemName target this adapter.
                pageAdapter= new PageListAdapter(pageList, this, pageStore, sortColumn);
                pageListView.setLayoutManager(new LinearLayoutManager(this));
                pageListView.setAdapter(pageAdapter);

                // search keyword
                if (!keyword.isEmpty()) {
                    searchWordLabel.setText(keyword);
                    searchWordLabel.setVisibility(View.VISIBLE);
                    searchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_close));
                    isSearching = true;
                } else {
                    clearSearch();
                }

                // page/folder count
                if (isFolderList) {
                    int folderCount = pageStore.countPages(folderId, 1, keyword);
                    folderCountLabel.setText(String.valueOf(folderCount));

                    int pageCount = pageStore.countPages(folderId, 0, keyword);
                    pageCountLabel.setText(String.valueOf(pageCount));
                } else {
                    folderCountLabel.setText(getResources().getString(R.string.common_zero));
                    pageCountLabel.setText(String.valueOf(pageList.size()));
                }

                // pankuzu
                PageItem currentFolder = pageStore.getPage(folderId);
                String currentFolderName = currentFolder.getTitle();
                PageItem parentFolder = pageStore.getPage(currentFolder.getFolderNum());
                String parentFolderName = parentFolder.getTitle() + getResources().getString(R.string.main_pankuzu_common_unit);

                // Reaching home by any route, including the home crumb or onResume, resets the
                // depth. This keeps the breadcrumb hidden at the top level.
                if (currentFolderId == 0)folderDepth = 0;

                if (folderDepth == 0) {
                    // root (home)
                    folderRootLabel1.setVisibility(View.GONE);
                    folderRootLabel2.setVisibility(View.GONE);
                    folderRootLabel3.setVisibility(View.GONE);
                } else {
                    // sub folder
                    if (folderDepth == 1) {
                        folderRootLabel1.setVisibility(View.GONE);
                        folderRootLabel2.setVisibility(View.GONE);
                        folderRootLabel3.setVisibility(View.VISIBLE);
                    } else if (folderDepth == 2) {
                        folderRootLabel1.setVisibility(View.GONE);
                        folderRootLabel2.setVisibility(View.VISIBLE);
                        folderRootLabel3.setVisibility(View.VISIBLE);
                        folderRootLabel2.setText(parentFolderName);
                    } else {
                        folderRootLabel1.setVisibility(View.VISIBLE);
                        folderRootLabel2.setVisibility(View.VISIBLE);
                        folderRootLabel3.setVisibility(View.VISIBLE);
                        folderRootLabel2.setText(parentFolderName);
                    }

                    // folder current
                    folderRootLabel3.setText(currentFolderName);
                }

                // no items
                if (pageList.size() < 1) {
                    findViewById(R.id.noItemDescWrap).setVisibility(View.VISIBLE);
                    pageListView.setVisibility(View.GONE);
                } else {
                    findViewById(R.id.noItemDescWrap).setVisibility(View.GONE);
                    pageListView.setVisibility(View.VISIBLE);
                }

                hideProgress();
            });

        });
        thread.start();
    }

    // Move page or bulk move pages
    public void movePages(long fromId, long toId) {

        // In bulk mode every selected item goes to toId and fromId is not read. Otherwise only
        // fromId is moved.
        if (isBulkMode) {
            for (PageItem item: selectedPages) {
                pageStore.movePage(item.getItemId(), toId);
            }
        } else {
            pageStore.movePage(fromId, toId);
        }

        // A reload at the same folder also ends bulk mode. The picker dialog is closed after that.
        loadPages(currentFolderId, 0, sortColumn, sortOrder, "");
        dismissDialog();
    }

    // Add a page to selection for bulk actions
    public void addToSelection(PageItem page) {
        // Requires bulk mode, since selectedPages is null outside it.
        selectedPages.add(page);
        if (selectedPages.size() > 0) {
            bulkMoveButton.setEnabled(true);
            bulkDeleteButton.setEnabled(true);
        }
    }

    // Ask user again for deletion
    public void confirmDelete(PageItem page, int index) {
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_delete_confirm_title);
        builder.setMessage(R.string.dialog_delete_confirm_message);
        // The confirmed delete runs in the background. In bulk mode it removes the whole
        // selection, not only the page argument.
        builder.setPositiveButton(R.string.common_delete, (dialog, which) -> deletePage(page, index));
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // Enter bulk action mode (e.g. bulk move, delete)
    public void enterBulkMode(PageItem page) {
        // Hides the toolbar actions that would reload or change the list while a selection is
        // being built. loadPages shows them again.
        addFolderButton.setVisibility(View.GONE);
        foldersOrPagesButton.setVisibility(View.GONE);
        sortButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);

        isBulkMode = true;
        bulkActionButtonsLayout.setVisibility(View.VISIBLE);
        // The first long-pressed item starts the selection, so the bulk buttons are enabled at
        // once.
        selectedPages = new ArrayList<>();
        selectedPages.add(page);
        if (selectedPages.size() > 0) {
            bulkMoveButton.setEnabled(true);
            bulkDeleteButton.setEnabled(true);
        }
    }

    // Show rename dialog
    @SuppressLint("InflateParams")
    public void showRenameDialog(PageItem page, int index) {
        if (activity.isFinishing()) return;

        // Uses the same layout as the add-folder dialog, with the current title filled into its
        // name field.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_folder, null, false);
        EditText nameEdit = dialogView.findViewById(R.id.folderNameEdit);
        nameEdit.setText(page.getTitle());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_rename_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.common_ok, (dialog, which) -> {
            String newName = nameEdit.getText().toString();
            if (newName.isEmpty()) {
                Toast.makeText(context, R.string.dialog_rename_notice, Toast.LENGTH_SHORT).show();
            } else {
                page.setLastUpdated(System.currentTimeMillis());
                page.setTitle(newName);

                // The new title and update time are saved to the store, and then only that adapter
                // row is relabelled. Index must be its current position.
                pageStore.updatePage(page.getItemId(), page);
                pageAdapter.setItemName(index, newName);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }

    // Open folder's pages
    public void enterFolder(PageItem page) {
        // Each open increments the view count and records the view time, saved before
        // navigating.
        page.setViewCount(page.getViewCount() + 1);
        page.setViewed(System.currentTimeMillis());
        pageStore.updatePage(page.getItemId(), page);

        // Enters the folder one level deeper. The breadcrumb depth goes up by 1.
        navigateTo(page.getItemId(), 1);
    }

    // Open a web page
    public void openPage(PageItem page) {
        // Without storage permission, the permission request is made and this tap does nothing.
        // The user opens the page again after granting.
        if (!checkStoragePermission()) return;

        page.setViewCount(page.getViewCount() + 1);
        page.setViewed(System.currentTimeMillis());
        pageStore.updatePage(page.getItemId(), page);

        // WebViewActivity gets the saved file name, the page type and the id rather than a URL.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("FILE_NAME", page.getLocalPath());
        intent.putExtra("TYPE", page.getPageType());
        intent.putExtra("PAGE_ID", page.getItemId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // Remove a page from selection for bulk actions
    public void removeFromSelection(PageItem page) {
        // Removal uses the list's equals-based remove. Once the selection is empty, both bulk
        // buttons are disabled.
        selectedPages.remove(page);
        if (selectedPages.size() < 1) {
            bulkMoveButton.setEnabled(false);
            bulkDeleteButton.setEnabled(false);
        }
    }

    // Share a saved web page
    public void sharePage(PageItem page) {
        String fileName = page.getLocalPath();
        File dirRoot = Environment.getExternalStoragePublicDirectory(getString(R.string.app_dir_name) + "/" + getString(R.string.page_dir_name) + "/");
        File file = new File(dirRoot, fileName);

        if (!file.exists()) {
            Toast.makeText(context, R.string.main_cant_share_no_file, Toast.LENGTH_LONG).show();
        } else {
            // The content URI is made by FileProvider with this authority, which has to match the
            // provider declared for the app. Other apps receive the file through this URI.
            Uri uriPath = FileProvider.getUriForFile(this, "com.zalnotia.savewebpage.fileProvider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // A wildcard type is used, so the chooser offers any app that accepts a stream.
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriPath);
            startActivity(Intent.createChooser(shareIntent,"Share to"));
        }
    }


    // ----------------------------------------------------------------
    // Below are internal functions
    // ----------------------------------------------------------------

    // Storage related
    public boolean checkStoragePermission() {
        // Runtime checks apply only from API 23. Older devices have the permission from install,
        // so true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous. The outcome arrives in onRequestPermissionsResult, so
            // false here only means "not yet granted".
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
            return false;
        } else {
            return true;
        }
    }
    public void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }
    public void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    // ----------------------------------------------------------------
    // Below are public or protected methods that are overridden
    // ----------------------------------------------------------------
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets WebViews draw the whole document rather than only the visible part. This must run
        // before any WebView is created in the process, which is why it runs first here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_main);

        pageStore = PageDatabase.getInstance(context);

        titleText = findViewById(R.id.activityTitle);
        foldersOrPagesButton = findViewById(R.id.foldersOrPages);
        sortButton = findViewById(R.id.sortPages);
        addFolderButton = findViewById(R.id.addFolder);
        folderRootLabel1 = findViewById(R.id.folderRoot1);
        folderRootLabel2 = findViewById(R.id.folderRoot2);
        folderRootLabel3 = findViewById(R.id.folderRoot3);
        folderCountLabel = findViewById(R.id.countLabelFolders);
        pageCountLabel = findViewById(R.id.countLabelPages);
        searchButton = findViewById(R.id.searchPages);
        searchWordLabel = findViewById(R.id.searchWordCurrent);
        progressLayout = findViewById(R.id.progressWrap);

        bulkActionButtonsLayout= findViewById(R.id.mainBulkActionButtons);
        bulkMoveButton = findViewById(R.id.mainBulkMove);
        bulkDeleteButton = findViewById(R.id.mainBulkDelete);

        // Load preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // View mode and sort are restored before any load. The first list is drawn by onResume.
        isFolderList = preferences.getBoolean(getResources().getString(R.string.mainIsFolderList), true);
        sortColumn = preferences.getString(getResources().getString(R.string.mainSortColumn), "order_num");
        sortOrder = preferences.getString(getResources().getString(R.string.mainAscOrDesc), "DESC");

        // Only the flat-list case needs the title and icon changed, because the layout defaults
        // match folder mode.
        if (!isFolderList) {
            titleText.setText(getResources().getString(R.string.main_activity_title_all_pages));
            foldersOrPagesButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_pages));
        }

        // Launch count
        launchCount = preferences.getInt(getResources().getString(R.string.appLaunchCount), 0);

        // Folder home
        findViewById(R.id.folderRootHome).setOnClickListener(view -> loadPages(0, 0, sortColumn, sortOrder, ""));

        // Folder pankuzu
        folderRootLabel2.setOnClickListener(view -> {
            PageItem currentFolder = pageStore.getPage(currentFolderId);
            long parentFolderId = currentFolder.getFolderNum();
            loadPages(parentFolderId, -1, sortColumn, sortOrder, "");
        });

        // add folder
        addFolderButton.setOnClickListener(view -> showAddFolderDialog());

        // toggle folders or pages
        foldersOrPagesButton.setOnClickListener(view -> toggleFolderList());

        // sort
        sortButton.setOnClickListener(this::showSortMenu);

        // search
        searchButton.setOnClickListener(view -> toggleSearch());
        searchWordLabel.setOnClickListener(v -> showSearchDialog());

        // No items views
        findViewById(R.id.noItemGoWebView).setOnClickListener(v -> {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        findViewById(R.id.noItemGoRecommends).setOnClickListener(v -> {
            Intent intent = new Intent(context, RecommendsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        // Bulk move/delete buttons
        bulkMoveButton.setOnClickListener(v -> showFolderPicker(0));
        // Bulk delete goes through the same confirmation as a single delete, and deletePage then
        // works from selectedPages.
        bulkDeleteButton.setOnClickListener(v -> confirmDelete(new PageItem(), 0));

        // Asks for storage permission at startup, so that opening pages later does not fail first.
        checkStoragePermission();

        // A share or view intent that launched the activity goes through the same path as later
        // intents. A screen recreated from saved state (e.g. rotated) is no new launch.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());

            // Increment app launch count
            incrementLaunchCount();
        }
    }

    /**
     * Closes any tracked dialog before the window goes away, so that the dialog does not outlive
     * the activity.
     */
    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps out of one state at a time: bulk mode, then the search filter, then a
        // subfolder, and finally shows the exit prompt. Back is handled here, and super is not
        // called for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (isBulkMode) {
                // return from bulk action mode
                PageItem currentFolder = pageStore.getPage(currentFolderId);
                // Reloading the current folder is enough to leave bulk mode, because loadPages
                // clears it.
                loadPages(currentFolder.getItemId(), 0, sortColumn, sortOrder, "");

            } else if (isSearching) {
                // return from filtered items to all items
                PageItem currentFolder = pageStore.getPage(currentFolderId);
                loadPages(currentFolder.getItemId(), 0, sortColumn, sortOrder, "");
                clearSearch();

            } else if (currentFolderId != 0) {
                // return to go up a sub folder
                PageItem currentFolder = pageStore.getPage(currentFolderId);
                long parentFolderId = currentFolder.getFolderNum();
                // Goes to the parent with depth -1, matching the breadcrumb's parent label.
                loadPages(parentFolderId, -1, sortColumn, sortOrder, "");

            } else {
                // show exit confirmation
                showExitDialog();
            }

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        // Intents without an action, such as a plain launcher start or an explicit start, are
        // ignored here.
        if (action == null) return;

        if (action.equals(Intent.ACTION_SEND)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            Object sharedObj = bundle.get(Intent.EXTRA_TEXT);
            if (sharedObj == null) return;
            // EXTRA_TEXT may be styled text (a CharSequence), so it is read as its plain text.
            String pageURL = sharedObj.toString();

            // Only text that starts with an http or https scheme is opened in the web view. Any
            // other shared text gets a notice.
            if (pageURL.startsWith("http://") || pageURL.startsWith("https://")) {
                Intent pageIntent = new Intent(context, WebViewActivity.class);
                pageIntent.putExtra("PAGE_URL", pageURL);
                pageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(pageIntent);
            } else {
                Toast.makeText(this, R.string.main_notice_not_url, Toast.LENGTH_LONG).show();
            }
        }

        if (action.equals(Intent.ACTION_VIEW)) {
            Uri fileUri = intent.getData();
            String newFilePath = null;

            if (fileUri != null) {
                newFilePath = CommonUtils.getFilePathFromUri(context, fileUri);
            }

            if (newFilePath != null) {
                if (newFilePath.startsWith("/storage")) {
                    newFilePath = "file://" + newFilePath;
                }

                Intent filePathIntent = new Intent(context, WebViewActivity.class);
                filePathIntent.putExtra("PAGE_URL", newFilePath);
                filePathIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(filePathIntent);
            } else {
                Toast.makeText(this, R.string.notice_get_path_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array or a denial ends up here. When no rationale is to be shown, the
        // user is pointed to app settings. Otherwise a toast explains the denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionDialog();
            } else {
                Toast.makeText(this, R.string.common_notice_storage_read_denied, Toast.LENGTH_LONG).show();
            }
        } else {
            if (requestCode == storageRequestCode) Toast.makeText(this, R.string.notice_storage_permission_allowed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is applied again on each resume, so a change made on another screen takes
        // effect here.
        ActivityTheme.applyTheme(context, activity);
        // Each return to this screen reloads the home level. This resets the folder and depth and
        // clears any search.
        loadPages(0, 0, sortColumn, sortOrder, "");
    }

    // Show search by keyword dialog
    @SuppressLint("InflateParams")
    public void showSearchDialog() {
        if (activity.isFinishing()) return;

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_search_by_word, null, false);
        EditText searchEdit = dialogView.findViewById(R.id.searchWordEdit);
        // Starts the field with the active keyword, or empty when no search is active.
        searchEdit.setText(searchWordLabel.getText().toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_keyword_search_title);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.common_ok, (dialog, which) -> {
            String newWord = searchEdit.getText().toString();
            if (newWord.isEmpty()) {
                Toast.makeText(context, R.string.dialog_keyword_search_notice, Toast.LENGTH_SHORT).show();
            } else {
                // Searches in the current folder. loadPages sets the search label, the close icon
                // and isSearching once results arrive.
                loadPages(currentFolderId, 0, sortColumn, sortOrder, newWord);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        currentDialog = builder.show();
    }
}
