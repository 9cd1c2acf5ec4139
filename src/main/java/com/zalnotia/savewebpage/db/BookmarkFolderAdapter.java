/*
 * Renders the folders of a fixed list as pick targets for moving a single bookmark. Each row shows
 * the folder's title and a count read from the store at bind time. A tap hands both ids to the
 * hosting BookmarkActivity, which does the move. The context must be that activity, because
 * moveToFolder casts it on every tap. The list, store and moved id are set only at construction,
 * so choosing a target for a different item needs a new adapter.
 */
package com.zalnotia.savewebpage.db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotia.savewebpage.BookmarkActivity;
import com.zalnotia.savewebpage.R;

import java.util.List;

/**
 * Lists folders in a single simple layout. Tapping one passes the moved item's id and the
 * tapped folder's id to moveBookmarks.
 */
public class BookmarkFolderAdapter extends RecyclerView.Adapter<BookmarkFolderAdapter.BookmarkFolderViewHolder> {

    private List<Bookmark> items;
    private Context context;
    private PageDatabase store;
    /**
     * The same id goes with every folder tapped in this list; only the target folder id varies per
     * row.
     */
    private long movedItemId;

    public class BookmarkFolderViewHolder extends RecyclerView.ViewHolder {
        private TextView folderTitle;
        private TextView pageCountText;
        public View rowView;
        BookmarkFolderViewHolder(View av) {
            super(av);
            this.rowView = av;
            this.folderTitle = av.findViewById(R.id.folderTitle);
            this.pageCountText = av.findViewById(R.id.folderPageCount);
        }
    }
    public BookmarkFolderAdapter(List<Bookmark> bookmarks, Context context, long movedItemId, PageDatabase store) {
        this.items = bookmarks;
        this.context = context;
        this.movedItemId = movedItemId;
        this.store = store;
    }
    @Override
    public int getItemCount() {
        return this.items.size();
    }
    private void moveToFolder (long id) {
        ((BookmarkActivity) this.context).moveBookmarks(this.movedItemId, id);
    }
    @Override
    public void onBindViewHolder(BookmarkFolderViewHolder holder, int position) {
        // Uses the holder's current adapter position rather than the position argument; the folder
        // is captured in b so the click listener keeps its id.
        int pos = holder.getAdapterPosition();
        final Bookmark b = this.items.get(pos);
        holder.folderTitle.setText(b.getTitle());
        // Queried from the store on each bind, so the number tracks stored state rather than a
        // cached value.
        String pageCountNum = String.valueOf(store.countBookmarks(b.getId(), 2, ""));
        holder.pageCountText.setText(pageCountNum);
        holder.rowView.setOnClickListener(v -> {
            moveToFolder(b.getId());
        });
    }
    @Override
    public BookmarkFolderViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder_simple, parent, false);
        return new BookmarkFolderViewHolder(v);
    }
}
