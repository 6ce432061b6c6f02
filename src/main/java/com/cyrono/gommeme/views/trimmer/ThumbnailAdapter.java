/*
 * Keeps an ordered list of frame bitmaps and shows each one as a fixed-size, centre-cropped
 * ImageView in a RecyclerView. addThumbnail and setThumbnail change one slot and notify only that
 * position, while clear empties the list and rebinds everything. A bitmap is read from the list
 * only when its slot is bound.
 */
package com.cyrono.gommeme.views.trimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrono.gommeme.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline's row of frames. Each slot is a tenth of the timeline wide and 66 dp high, like the
 * thumbnails TrimmingView makes; a slot without a frame stays empty.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    private Context context;
    private List<Bitmap> thumbnails = new ArrayList<>();

    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    public void addThumbnail(Bitmap bitmap) {
        thumbnails.add(bitmap);
        // The new bitmap is always last, so only that position is announced and existing cells are
        // not rebound.
        notifyItemInserted(thumbnails.size() - 1);
    }

    public void setThumbnail(Bitmap bitmap, int index) {
        // The index must already exist: List.set throws IndexOutOfBoundsException for a slot that
        // was never added. A null bitmap leaves that cell showing nothing once rebound.
        thumbnails.set(index, bitmap);
        notifyItemChanged(index);
    }

    public void clear() {
        thumbnails.clear();
        notifyDataSetChanged();
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Integer division sets the width. If TIMELINE_WIDTH were 1005, every slot would be 100 px
        // wide and the row would come up 5 px short.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(TrimmingView.TIMELINE_WIDTH / 10, DisplayUtils.dpToPx(context, 66)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ThumbnailHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        ((ImageView) holder.itemView).setImageBitmap(thumbnails.get(position));
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        ThumbnailHolder(View itemView) {
            super(itemView);
        }
    }
}
