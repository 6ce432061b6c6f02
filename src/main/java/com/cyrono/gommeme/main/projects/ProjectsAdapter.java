/*
 * Binds project files to square thumbnail cells, and in selection mode adds a checkbox that
 * tapping toggles. The selection state lives in each ProjectFile's selected field, inside the list
 * shared with the activity. A tap first toggles that flag, when selecting, and then notifies the
 * activity's listener with the position. setSelectionMode shows or hides the checkboxes and clears
 * the flags on exit.
 */
package com.cyrono.gommeme.main.projects;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.Transformation;
import com.cyrono.gommeme.R;
import com.cyrono.gommeme.image.ImageLoader;
import com.cyrono.gommeme.util.DisplayUtils;

import java.util.ArrayList;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> {
    private Context context;
    private ArrayList<ProjectFile> projects;
    /**
     * Side length in pixels of each square cell: half of the screen width left after 46dp is taken
     * off. For example, on a 1080px screen where 46dp comes to 138px, this gives (1080 - 138) / 2
     * = 471.
     */
    private int itemSize;

    private OnItemClickListener listener;
    private boolean selectionMode;


    public ProjectsAdapter(Context context, ArrayList<ProjectFile> projects) {
        this.context = context;
        this.projects = projects;

        int screenWidth = DisplayUtils.getScreenWidth(context);
        this.itemSize = (screenWidth - DisplayUtils.dpToPx(context, 46))/2;
    }


    class ProjectViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private CheckBox checkBox;


        private ProjectViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.img_thumbnail);
            checkBox = itemView.findViewById(R.id.chk_delete);
            // Not clickable, so a tap on the checkbox reaches the whole item's click listener and
            // toggles the selection there.
            checkBox.setClickable(false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position can be -1 while the list is being re-laid out, and the guard
                    // ignores taps in that case.
                    int position = getAdapterPosition();
                    if (position >= 0) {
                        ProjectFile pf = projects.get(position);

                        // The flag is toggled before the listener is called, so the listener sees
                        // the updated selection count.
                        if (selectionMode) {
                            pf.selected = !pf.selected;

                            ProjectsAdapter.this.notifyItemChanged(position);
                        }

                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }


    public interface OnItemClickListener {
        public void onItemClick(int position);
    }


    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.listitem_projectitem, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Every cell is forced to the same square size, whatever the layout file says.
        layoutParams.width = itemSize;
        layoutParams.height = itemSize;
        view.setLayoutParams(layoutParams);

        return new ProjectViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ProjectViewHolder holder, int position) {
        ProjectFile pf = projects.get(position);

        // The image is center-cropped first and then rounded by 23dp, so the corners are cut on
        // the cropped square.
        RequestOptions options = new RequestOptions()
                .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(DisplayUtils.dpToPx(context, 23))});

        ImageLoader.with(context)
                .load(pf.file)
                .frame(5000000L)
                .apply(options)
                .into(holder.thumbnail);

        // Set on every bind because holders are recycled, and a stale checked state would
        // otherwise show on another project.
        holder.checkBox.setChecked(pf.selected);

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return projects.size();
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * The flags are cleared only when leaving selection mode. A full refresh then shows or hides
     * every checkbox.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!this.selectionMode) {
            clearSelection();
        }
        notifyDataSetChanged();
    }


    /**
     * Does not notify the view by itself; setSelectionMode refreshes the list after calling it.
     */
    public void clearSelection() {
        for (ProjectFile file : projects) {
            file.selected = false;
        }
    }


    /**
     * Counts only while in selection mode and returns 0 otherwise, even if flags are set.
     */
    public int getSelectedCount() {
        int count = 0;

        if (selectionMode) {
            for (ProjectFile file : projects) {
                if (file.selected) count++;
            }
        }

        return count;
    }


    /**
     * Unlike getSelectedCount, this does not check selectionMode and returns every flagged item in
     * list order.
     */
    public ArrayList<ProjectFile> getSelectedProjects() {

        ArrayList<ProjectFile> selected = new ArrayList<>();

        for (ProjectFile file : projects) {
            if (file.selected) selected.add(file);
        }

        return selected;
    }
}
