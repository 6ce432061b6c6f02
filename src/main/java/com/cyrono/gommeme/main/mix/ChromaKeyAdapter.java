/*
 * Presents bookmarked items as a two-column grid of square thumbnails with a check badge, and
 * tapping a cell selects at most one item at a time. The adapter keeps the caller's list by
 * reference as allItems and draws from its own copy, displayItems, which refreshItems rebuilds.
 * Selection lives in each BookmarkItem's selected flag, so clearing, counting and collecting
 * selections all read those flags. A tap toggles the flag, redraws the grid and then notifies the
 * listener with the position.
 */
package com.cyrono.gommeme.main.mix;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.bookmark.BookmarkItem;
import com.cyrono.gommeme.image.ImageLoader;
import com.cyrono.gommeme.util.DisplayUtils;

import java.util.ArrayList;

public class ChromaKeyAdapter extends RecyclerView.Adapter {
    /**
     * Same list object the caller passed in, not a copy; when the caller refills it, refreshItems
     * must run before notifying so displayItems sees the change.
     */
    private ArrayList<BookmarkItem> allItems;
    /**
     * Items actually bound and counted; positions given to bindItem and the click handler index
     * into this list.
     */
    private ArrayList<BookmarkItem> displayItems = new ArrayList<>();
    private Context context;
    private OnItemClickListener listener;
    private boolean selectionMode;
    private int itemSize;
    private Drawable uncheckedDrawable;
    private Drawable checkedDrawable;

    public ChromaKeyAdapter(Context context, ArrayList<BookmarkItem> items) {
        this.context = context;
        allItems = items;
        displayItems.addAll(allItems);

        checkedDrawable = ContextCompat.getDrawable(this.context, R.drawable.bg_circle_checked);
        uncheckedDrawable = ContextCompat.getDrawable(this.context, R.drawable.bg_circle_unchecked);

        int screenWidth = DisplayUtils.getScreenWidth(context);
        int margin = DisplayUtils.dpToPx(context, 46.0F);

        // Side length in pixels of each square cell: half of the screen width after subtracting
        // 46dp. For example, with a 1080 px screen and a dpToPx result of 138, (1080 - 138) / 2 =
        // 471; integer division drops any odd pixel.
        itemSize = (screenWidth - margin) / 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChromaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChromaViewHolder) holder, position);
    }

    public ChromaViewHolder createChromaViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated with the parent for its layout params but not attached, so getLayoutParams is
        // non-null and can be resized to itemSize before the RecyclerView adds the view.
        View root = inflater.inflate(R.layout.listitem_chromakey, parent, false);
        ViewGroup.LayoutParams params = root.getLayoutParams();
        params.width = itemSize;
        params.height = itemSize;

        root.setLayoutParams(params);

        return new ChromaViewHolder(root);
    }

    public void bindItem(ChromaViewHolder viewHolder, int position) {
        BookmarkItem item = displayItems.get(position);

        // Paths containing dururu_05 get a frame position of 1000000 passed to the loader, all
        // others 5000000; the thumbnail shows that frame, center-cropped.
        long frameTimeMicros = item.path.contains("dururu_05") ? 1000000 : 5000000;

        ImageLoader.with(context)
                .load(item.path)
                .frame(frameTimeMicros)
                .centerCrop()
                .into(viewHolder.thumbnail);

        // The badge is always shown and only its drawable switches; both cases set it on every
        // bind because a recycled holder still shows the previous item's image.
        viewHolder.checkIcon.setVisibility(View.VISIBLE);

        if (item.selected) {
            viewHolder.checkIcon.setImageDrawable(checkedDrawable);
        } else {
            viewHolder.checkIcon.setImageDrawable(uncheckedDrawable);
        }
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Rebuilds displayItems as a fresh copy of allItems in the same order; it sends no
     * notification, so callers must call notifyDataSetChanged afterwards.
     */
    public void refreshItems() {
        displayItems.clear();

        for (BookmarkItem item : allItems) {
            if (selectionMode) {
                displayItems.add(item);
            } else {
                displayItems.add(item);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the copy, clears every selected flag when the mode is turned off, then redraws the
     * whole grid.
     */
    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        refreshItems();

        if (!selectionMode) {
            clearSelection();
        }

        notifyDataSetChanged();
    }

    /**
     * Resets flags only on displayItems and sends no notification; the caller decides what to
     * redraw.
     */
    public void clearSelection() {
        for (BookmarkItem item : displayItems) {
            item.selected = false;
        }
    }

    /**
     * Returns 0 whenever selection mode is off, even if flags are still set; getSelectedItems, by
     * contrast, ignores the mode.
     */
    public int getSelectedCount() {
        if (selectionMode) {
            int count = 0;
            for (BookmarkItem item : displayItems) {
                if (item.selected) {
                    count++;
                }
            }

            return count;
        }

        return 0;
    }

    public ArrayList<BookmarkItem> getSelectedItems() {
        ArrayList<BookmarkItem> selectedItems = new ArrayList<BookmarkItem>();
        for (BookmarkItem item : displayItems) {
            if (item.selected) {
                selectedItems.add(item);
            }
        }

        return selectedItems;
    }

    class ChromaViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkIcon;
        private ImageView thumbnail;

        private ChromaViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            checkIcon = (ImageView) itemView.findViewById(R.id.img_thumbnail_check);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns a negative value while the holder has no current
                    // position, so such clicks are ignored.
                    int index = getAdapterPosition();
                    if (index >= 0) {
                        BookmarkItem item = displayItems.get(index);
                        // Tapping a selected item only unselects it, so just that cell is redrawn.
                        if (item.selected) {
                            item.selected = false;
                            notifyItemChanged(index);
                        } else {
                            // 선택은 하나만 유지
                            clearSelection();
                            item.selected = true;
                            // A whole-grid refresh is needed because clearSelection may have
                            // unchecked another cell whose position is not tracked.
                            notifyDataSetChanged();
                        }

                        // The listener is told after the flag and redraw requests change, so it
                        // can read the new selection count.
                        if (listener != null) {
                            listener.onItemClick(index);
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the adapter position of the tapped cell.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }
}
