/*
 * Drives the bookmark list, which mixes bookmark rows and folder rows chosen by getIsFolder, each
 * inflated from its own layout. Binding wires row taps and a per-row popup menu. Most menu actions
 * are forwarded to the hosting BookmarkActivity. Moving up or down is handled here: the item gets
 * a new order number, is saved to the store and is swapped with its neighbour in the shared list.
 * The context passed in must be a BookmarkActivity.
 */
package com.zalnotia.savewebpage.db;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.BookmarkActivity;
import com.zalnotia.savewebpage.R;

import java.util.List;

public class BookmarkListAdapter extends RecyclerView.Adapter<BookmarkListAdapter.BookmarkViewHolder> {

    private List<Bookmark> items;
    private Context context;
    private BookmarkActivity activity;
    private PageDatabase store;
    /**
     * Manual up/down moves are enabled only when this equals "order_num".
     */
    private String sortColumn;
    public class BookmarkViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView urlText;
        private TextView folderTitle;
        private TextView pageCount;
        private ImageView menuButton;
        public View rowView;
        BookmarkViewHolder(View av) {
            super(av);
            this.rowView = av;
            this.titleText = av.findViewById(R.id.pageTitle);
            this.urlText = av.findViewById(R.id.pageUrl);
            this.menuButton = av.findViewById(R.id.itemMenu);
            this.folderTitle = av.findViewById(R.id.folderTitle);
            this.pageCount = av.findViewById(R.id.folderPageCount);
        }
    }

    public BookmarkListAdapter(List<Bookmark> items, Context context, PageDatabase store, String sortColumn) {
        this.items = items;
        this.context = context;
        // Cast once, so a context that is not a BookmarkActivity fails here with
        // ClassCastException.
        this.activity = (BookmarkActivity) this.context;
        this.store = store;
        this.sortColumn = sortColumn;
    }
    @Override
    public int getItemCount() {
        return this.items.size();
    }
    /**
     * Updates the title in place and rebinds only that row; position must index into items.
     */
    public void setItemName (int position, String newName){
        this.items.get(position).setTitle(newName);
        this.notifyItemChanged(position);
    }
    private void showFolderPicker (long id) {
        this.activity.showFolderPicker(id);
    }
    private void openBookmark (Bookmark b) {
        this.activity.openBookmark(b);
    }
    private void renameItem (Bookmark b, int position) {
        this.activity.showRenameDialog(b, position);
    }
    private void deleteItem (Bookmark b, int position) {
        this.activity.confirmDelete(b, position);
    }
    /**
     * The first row cannot rise, and an item with getIsFolder 0 may not go above a folder, so
     * folders stay ahead of bookmarks. Either refusal only shows a toast and changes nothing.
     */
    private void moveUp (Bookmark b,  int pos) {
        int type = b.getIsFolder();
        if (pos < 1) {
            Toast.makeText(this.context, R.string.notice_cannot_up, Toast.LENGTH_SHORT).show();
        } else if (type == 0 && (this.items.get(pos-1).getIsFolder() == 1)) {
            Toast.makeText(this.context, R.string.notice_cannot_up, Toast.LENGTH_SHORT).show();
        } else  {
            float currentOrderNum = this.items.get(pos-1).getOrderNum();
            float afterOrderNum;
            // The second neighbour counts only if it is of the same kind; otherwise the bound is
            // 100 above the first. Example: neighbours 200 and 300 give 250; a lone neighbour 200
            // gives 200 + 100/2 = 250.
            if (pos >= 2 && (this.items.get(pos-2).getIsFolder() == type)) {
                afterOrderNum = this.items.get(pos-2).getOrderNum();
            } else {
                afterOrderNum = currentOrderNum + 100;
            }
            // the new order number lies halfway between the two neighbours
            float newOrderNum = currentOrderNum + (afterOrderNum - currentOrderNum)/2;
            b.setOrderNum(newOrderNum);
            // Saved before the list changes. Removing and then inserting at pos-1 swaps the rows
            // without reloading, and the full notify rebinds every row so each listener captures
            // its new position.
            store.updateBookmark(b.getId(), b);
            removeAt(pos);
            insertItem(pos-1, b);
            this.notifyDataSetChanged();
        }
    }
    /**
     * Mirrors moveUp: the last row cannot sink, a folder may not drop below a bookmark, and the
     * new order number goes between the row below and the one after it.
     */
    private void moveDown (Bookmark b,  int pos) {
        int type = b.getIsFolder();
        if (pos >= this.getItemCount()-1) {
            Toast.makeText(this.context, R.string.notice_cannot_down, Toast.LENGTH_SHORT).show();
        } else if (type == 1
                && (this.items.get(pos+1).getIsFolder() == 0)) {
            Toast.makeText(this.context, R.string.notice_cannot_down, Toast.LENGTH_SHORT).show();
        } else {
            float currentOrderNum = this.items.get(pos+1).getOrderNum();
            float afterOrderNum;
            if ((this.getItemCount()-pos) > 2 && (this.items.get(pos+2).getIsFolder() == type)) {
                afterOrderNum = this.items.get(pos+2).getOrderNum();
            } else {
                // The bound is clamped to 0 once it falls under 1. Example: neighbour 150 gives
                // bound 50 and new number 100; neighbour 60 gives bound 0 and new number 30.
                afterOrderNum = currentOrderNum - 100;
                if (afterOrderNum < 1) afterOrderNum = 0;
            }
            // the new order number lies halfway between the two neighbours
            float newOrderNum = currentOrderNum - (currentOrderNum - afterOrderNum)/2;
            b.setOrderNum(newOrderNum);
            store.updateBookmark(b.getId(), b);
            removeAt(pos);
            insertItem(pos+1, b);
            this.notifyDataSetChanged();
        }
    }
    private void openFolder (Bookmark b) {
        this.activity.enterFolder(b);
    }
    /**
     * A null url only shows a toast; any other string is parsed and sent as an ACTION_VIEW intent.
     */
    private void openUrl (String url) {
        if (url == null) {
            Toast.makeText(context, R.string.notice_get_url_failed, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(i);
        }
    }
    @Override
    public void onBindViewHolder(BookmarkViewHolder holder, int position) {
        // The branch below matches the layout this holder was inflated from; views absent from
        // that layout are null in the holder, so each branch touches only its own.
        int pos = holder.getAdapterPosition();
        int itemType = getItemViewType(pos);
        final Bookmark b = this.items.get(pos);
        if (itemType == R.layout.item_bookmark) {
            holder.titleText.setText(b.getTitle());
            holder.urlText.setText(b.getUrl());
            holder.rowView.setOnClickListener(view -> {
                openBookmark(b);
            });
        } else {
            holder.folderTitle.setText(b.getTitle());
            // Read from the store on every bind and wrapped in the bracket strings from resources.
            String pageCountNum = String.valueOf(store.countBookmarks(b.getId(), 2, ""));
            String prefix = context.getResources().getString(R.string.common_bracket_start);
            String suffix = context.getResources().getString(R.string.common_bracket_end);
            holder.pageCount.setText(prefix + pageCountNum + suffix);
            holder.rowView.setOnClickListener(view -> {
                openFolder(b);
            });
        }
        // A new popup is built on each tap. pos is fixed at bind time, so rename, delete and moves
        // use the index the row had when it was last bound.
        holder.menuButton.setOnClickListener(v -> {
            PopupMenu popup =new PopupMenu(context, v);
            popup.inflate(R.menu.page_list_menu);
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.pageListNameChange) {
                    renameItem(b, pos);
                }
                if (item.getItemId() == R.id.pageListSetFolder) {
                    showFolderPicker(b.getId());
                }
                if (item.getItemId() == R.id.pageListDelete) {
                    deleteItem(b, pos);
                }
                if (item.getItemId() == R.id.pageListUp) {
                    moveUp(b, pos);
                }
                if (item.getItemId() == R.id.pageListDown) {
                    moveDown(b, pos);
                }
                if (item.getItemId() == R.id.pageListOpenBrowser) {
                    openUrl(b.getUrl());
                }
                // Returning false reports the click as not consumed; the chosen action has already
                // run.
                return false;
            });
            popup.show();
            // Up and down are disabled after the menu is shown unless the listing is sorted by
            // "order_num".
            if (sortColumn.equals("order_num")) {
            } else {
                popup.getMenu().findItem(R.id.pageListUp).setEnabled(false);
                popup.getMenu().findItem(R.id.pageListDown).setEnabled(false);
            }
            // Opening in a browser is offered for bookmark rows only.
            if (itemType != R.layout.item_bookmark) {
                popup.getMenu().findItem(R.id.pageListOpenBrowser).setVisible(false);
            }
        });
    }
    /**
     * Returns a layout resource id as the view type, which onCreateViewHolder inflates directly.
     * Any non-zero getIsFolder is treated as a folder.
     */
    @Override
    public int getItemViewType(int pos) {
        final Bookmark b = this.items.get(pos);
        if (b.getIsFolder() == 0) {
            return R.layout.item_bookmark;
        } else {
            return R.layout.item_folder;
        }
    }
    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(type, parent, false);
        return new BookmarkViewHolder(v);
    }
    /**
     * Removes from the shared list and the view together. Rebinding the whole range refreshes the
     * positions captured by the remaining rows.
     */
    public void removeAt (int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
        this.notifyItemRangeChanged(0, this.getItemCount());
    }
    /**
     * pos may range from 0 to size inclusive; like removeAt, it rebinds every row.
     */
    private void insertItem (int pos, Bookmark b) {
        this.items.add(pos, b);
        notifyItemInserted(pos);
        this.notifyItemRangeChanged(0, this.getItemCount());
    }
}
