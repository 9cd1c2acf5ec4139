/*
 * Drives the saved-page list, which mixes page rows and folder rows chosen by getItemType, each
 * with its own layout. In normal mode it wires row taps and a popup menu whose actions mostly go
 * to the hosting MainActivity. Moving up or down is done here: the item gets a new sort key, is
 * saved with updatePage and is swapped in the shared list. A long press switches to selection
 * mode, where every row shows a checkbox and each tap toggles the row in selectedIds and reports
 * the change to the activity. The context must be a MainActivity.
 */
package com.zalnotia.savewebpage.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.MainActivity;
import com.zalnotia.savewebpage.R;
import com.zalnotia.savewebpage.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class PageListAdapter extends RecyclerView.Adapter<PageListAdapter.PageViewHolder> {
    private List<PageItem> items;
    private Context context;
    private MainActivity activity;
    private PageDatabase store;
    private String sortColumn;
    /**
     * Set by a long press; from then on every bind takes the selection branch.
     */
    private boolean selectionMode = false;
    /**
     * Tracked here so checked states survive rebinding; each add or remove is mirrored to the
     * activity.
     */
    private List<Long> selectedIds;
    public class PageViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView urlText;
        private TextView folderTitle;
        private TextView typeText;
        private TextView sizeText;
        private TextView folderPageCount;
        private ImageView thumbnailView;
        private ImageView menuButton;
        private CheckBox selectCheckBox;
        public View rowView;
        PageViewHolder(View av) {
            super(av);
            this.rowView = av;
            this.titleText = av.findViewById(R.id.pageTitle);
            this.urlText = av.findViewById(R.id.pageUrl);
            this.thumbnailView = av.findViewById(R.id.pageThumb);
            this.typeText = av.findViewById(R.id.pageType);
            this.sizeText = av.findViewById(R.id.pageDataSize);
            this.menuButton = av.findViewById(R.id.itemMenu);
            this.folderTitle = av.findViewById(R.id.folderTitle);
            this.folderPageCount = av.findViewById(R.id.folderPageCount);
            this.selectCheckBox = av.findViewById(R.id.pageCheckBox);
        }
    }
    public PageListAdapter(List<PageItem> pages, Context context, PageDatabase store, String sortColumn) {
        this.items = pages;
        this.context = context;
        this.activity = (MainActivity) this.context;
        this.store = store;
        this.sortColumn = sortColumn;
        this.selectedIds = new ArrayList<>();
    }
    @Override
    public int getItemCount() {
        return this.items.size();
    }
    public void setItemName (int position, String newName){
        this.items.get(position).setTitle(newName);
        this.notifyItemChanged(position);
    }
    /**
     * BitmapFactory returns null for bytes it cannot decode, which leaves the image view empty.
     */
    private static Bitmap decodeThumbnail(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    private void showFolderPicker (long id) {
        this.activity.showFolderPicker(id);
    }
    private void openPage (PageItem p) {
        this.activity.openPage(p);
    }
    private void renameItem (PageItem p, int position) {
        this.activity.showRenameDialog(p, position);
    }
    private void deleteItem (PageItem p, int position) {
        this.activity.confirmDelete(p, position);
    }
    private void sharePage (PageItem p) {
        this.activity.sharePage(p);
    }
    /**
     * The first row cannot rise, and a page (type 0) may not go above a folder. Either refusal
     * only shows a toast.
     */
    private void moveUp (PageItem p, int pos) {
        int type = p.getItemType();
        if (pos < 1) {
            Toast.makeText(this.context, R.string.notice_cannot_up, Toast.LENGTH_SHORT).show();
        } else if (type == 0 && (this.items.get(pos-1).getItemType() == 1)) {
            Toast.makeText(this.context, R.string.notice_cannot_up, Toast.LENGTH_SHORT).show();
        } else  {
            float currentOrderNum = this.items.get(pos-1).getSortKey();
            float afterOrderNum;
            // The second neighbour counts only if it is of the same kind; otherwise the bound is
            // the first key plus 100. Example: keys 200 and 300 give 250; a lone 200 gives 250.
            if (pos >= 2 && (this.items.get(pos-2).getItemType() == type)) {
                afterOrderNum = this.items.get(pos-2).getSortKey();
            } else {
                afterOrderNum = currentOrderNum + 100;
            }
            // the new sort key lies halfway between the two neighbours
            float newOrderNum = currentOrderNum + (afterOrderNum - currentOrderNum)/2;
            p.setSortKey(newOrderNum);
            // Stored before the swap. The final notifyDataSetChanged rebinds all rows so the
            // positions captured in listeners match the new order.
            store.updatePage(p.getItemId(), p);
            removeAt(pos);
            insertItem(pos-1, p);
            this.notifyDataSetChanged();
        }
    }
    /**
     * Mirrors moveUp: the last row cannot sink, and a folder may not drop below a page.
     */
    private void moveDown (PageItem p, int pos) {
        int type = p.getItemType();
        if (pos >= this.getItemCount()-1) {
            Toast.makeText(this.context, R.string.notice_cannot_down, Toast.LENGTH_SHORT).show();
        } else if (type == 1
                && (this.items.get(pos+1).getItemType() == 0)) {
            Toast.makeText(this.context, R.string.notice_cannot_down, Toast.LENGTH_SHORT).show();
        } else {
            float currentOrderNum = this.items.get(pos+1).getSortKey();
            float afterOrderNum;
            if ((this.getItemCount()-pos) > 2 && (this.items.get(pos+2).getItemType() == type)) {
                afterOrderNum = this.items.get(pos+2).getSortKey();
            } else {
                // The bound is clamped to 0 once it falls under 1. Example: key 150 gives bound 50
                // and new key 100; key 60 gives bound 0 and new key 30.
                afterOrderNum = currentOrderNum - 100;
                if (afterOrderNum < 1) afterOrderNum = 0;
            }
            // the new sort key lies halfway between the two neighbours
            float newOrderNum = currentOrderNum - (currentOrderNum - afterOrderNum)/2;
            p.setSortKey(newOrderNum);
            store.updatePage(p.getItemId(), p);
            removeAt(pos);
            insertItem(pos+1, p);
            this.notifyDataSetChanged();
        }
    }
    private void openFolder (PageItem p) {
        this.activity.enterFolder(p);
    }
    /**
     * A null url only shows a toast; any other value is parsed and sent as an ACTION_VIEW intent.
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
    public void onBindViewHolder(PageViewHolder holder, int position) {
        // The view type is recomputed from the item, so the branches below touch only views that
        // exist in the inflated layout; the others are null.
        int pos = holder.getAdapterPosition();
        int itemType = getItemViewType(pos);
        final PageItem p =  this.items.get(pos);
        // Registered in both modes. It switches on selection, adds this row, tells the activity
        // and rebinds everything so every row shows its checkbox.
        holder.rowView.setOnLongClickListener(v -> {
            selectionMode = true;
            // The contains check stops a second long press from listing the same id twice.
            if (!selectedIds.contains(p.getItemId())) selectedIds.add(p.getItemId());
            activity.enterBulkMode(p);
            notifyDataSetChanged();
            return true;
        });
        if (itemType == R.layout.item_page) {
            // Types 0 and 1 get their own label and colour; any other value falls through to the
            // capture label.
            if (p.getPageType() == 0) {
                holder.typeText.setText(R.string.item_type_label_page);
                holder.typeText.setBackgroundColor(context.getResources().getColor(R.color.colorPageTypePage));
            } else if (p.getPageType() == 1) {
                holder.typeText.setText(R.string.item_type_label_image);
                holder.typeText.setBackgroundColor(context.getResources().getColor(R.color.colorPageTypeImage));
            } else {
                holder.typeText.setText(R.string.item_type_label_capture);
                holder.typeText.setBackgroundColor(context.getResources().getColor(R.color.colorPageTypeCapture));
            }
            holder.titleText.setText(p.getTitle());
            holder.urlText.setText(p.getUrl());
            holder.sizeText.setText(CommonUtils.formatFileSize(p.getDataSize()));
            if (p.getThumbnail() != null) {
                holder.thumbnailView.setImageBitmap(PageListAdapter.decodeThumbnail(p.getThumbnail()));
            } else {
                // A recycled row may still show the previous page's thumbnail.
                holder.thumbnailView.setImageDrawable(null);
            }
        } else {
            holder.folderTitle.setText(p.getTitle());
            // Fetched from the store on every bind and wrapped in the bracket strings from
            // resources.
            String pageCountNum = String.valueOf(store.countPages(p.getItemId(), 2, ""));
            String prefix = context.getResources().getString(R.string.common_bracket_start);
            String suffix = context.getResources().getString(R.string.common_bracket_end);
            holder.folderPageCount.setText(prefix + pageCountNum + suffix);
        }
        // Visibility, checked state and background are all set on each bind, because recycled rows
        // keep whatever their last bind left.
        if (selectionMode) {
            holder.selectCheckBox.setVisibility(View.VISIBLE);
            if (selectedIds.contains(p.getItemId())) {
                holder.selectCheckBox.setChecked(true);
                holder.rowView.setBackgroundResource(R.drawable.border_bottom_skyblue);
            } else {
                holder.selectCheckBox.setChecked(false);
                holder.rowView.setBackgroundResource(R.drawable.border_bottom_gray);
            }
            holder.rowView.setOnClickListener(v -> {
                // The checkbox state, not selectedIds, decides which way the toggle goes.
                if (holder.selectCheckBox.isChecked()) {
                    holder.selectCheckBox.setChecked(false);
                    // getItemId returns a long, which cannot narrow to an int index, so this
                    // resolves to remove(Object) with a boxed Long and removes by value.
                    this.selectedIds.remove(p.getItemId());
                    activity.removeFromSelection(p);
                    holder.rowView.setBackgroundResource(R.drawable.border_bottom_gray);
                } else {
                    holder.selectCheckBox.setChecked(true);
                    this.selectedIds.add(p.getItemId());
                    activity.addToSelection(p);
                    holder.rowView.setBackgroundResource(R.drawable.border_bottom_skyblue);
                }
            });
        } else {
            // Rows open a page or enter a folder according to their layout.
            holder.selectCheckBox.setVisibility(View.GONE);
            if (itemType == R.layout.item_page) {
                holder.rowView.setOnClickListener(v -> {
                    openPage(p);
                });
            } else {
                holder.rowView.setOnClickListener(v -> {
                    openFolder(p);
                });
            }
            // A new popup is built on each tap; pos is the index this row had when it was last
            // bound.
            holder.menuButton.setOnClickListener(v -> {
                PopupMenu popup =new PopupMenu(context, v);
                popup.inflate(R.menu.page_list_menu);
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.pageListNameChange) {
                        renameItem(p, pos);
                    }
                    if (item.getItemId() == R.id.pageListSetFolder) {
                        showFolderPicker(p.getItemId());
                    }
                    if (item.getItemId() == R.id.pageListDelete) {
                        deleteItem(p, pos);
                    }
                    if (item.getItemId() == R.id.pageListUp) {
                        moveUp(p, pos);
                    }
                    if (item.getItemId() == R.id.pageListDown) {
                        moveDown(p, pos);
                    }
                    if (item.getItemId() == R.id.pageListOpenBrowser) {
                        openUrl(p.getUrl());
                    }
                    if (item.getItemId() == R.id.pageListShare) {
                        sharePage(p);
                    }
                    // Returning false reports the click as not consumed; the action has already
                    // run.
                    return false;
                });
                popup.show();
                // Up and down are disabled after showing unless the listing is sorted by
                // "order_num".
                if (sortColumn.equals("order_num")) {
                } else {
                    popup.getMenu().findItem(R.id.pageListUp).setEnabled(false);
                    popup.getMenu().findItem(R.id.pageListDown).setEnabled(false);
                }
                // Browser and share entries are offered for page rows only.
                if (itemType != R.layout.item_page) {
                    popup.getMenu().findItem(R.id.pageListOpenBrowser).setVisible(false);
                    popup.getMenu().findItem(R.id.pageListShare).setVisible(false);
                }
            });
        }
        // The last row gets an 80dp bottom margin converted by screen density, for example 160 px
        // at density 2.0. Every other row is reset to 0, since recycled rows keep old margins. The
        // cast requires MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.rowView.getLayoutParams();
        if (position == getItemCount()-1) {
            params.setMargins(0, 0,
                    0, (int) (80 * context.getResources().getDisplayMetrics().density));
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        holder.rowView.setLayoutParams(params);
    }
    /**
     * Returns a layout resource id that onCreateViewHolder inflates directly; any non-zero item
     * type counts as a folder.
     */
    @Override
    public int getItemViewType(int pos) {
        final PageItem p =  this.items.get(pos);
        if (p.getItemType() == 0) {
            return R.layout.item_page;
        } else {
            return R.layout.item_folder;
        }
    }
    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(type, parent, false);
        return new PageViewHolder(v);
    }
    /**
     * Removes from the shared list and the view together, then rebinds every row so the captured
     * positions stay current.
     */
    public void removeAt (int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
        this.notifyItemRangeChanged(0, this.getItemCount());
    }
    /**
     * pos may range from 0 to size inclusive; like removeAt, it rebinds every row afterwards.
     */
    private void insertItem (int pos, PageItem p) {
        this.items.add(pos, p);
        notifyItemInserted(pos);
        this.notifyItemRangeChanged(0, this.getItemCount());
    }
}
