/*
 * Shows the bookmark list as a selectable grid and offers a bottom bar to record with the chosen
 * item. The activity owns the items list that the adapter holds by reference: onResume refills it
 * from BookmarkManager, has the adapter rebuild its copy and redraw, and switches between the grid
 * and an empty view. Each item click and each pause re-evaluates the selection count, sliding the
 * bottom bar in or out; its record button opens RecordingActivity with the first selected item's
 * path as the intent data.
 */
package com.cyrono.gommeme.main.mix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.bookmark.BookmarkItem;
import com.cyrono.gommeme.bookmark.BookmarkManager;
import com.cyrono.gommeme.main.BaseActivity;
import com.cyrono.gommeme.record.RecordingActivity;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.views.SpacingItemDecoration;

import java.util.ArrayList;

public class MixChromaKeyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Passed to the adapter by reference; loadItems refills this same object rather than replacing
     * it, so the adapter keeps seeing it.
     */
    private ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();

    private ChromaKeyAdapter adapter;

    private RecyclerView recyclerView;
    private View emptyView;
    private View bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mix_chromakey);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        adapter = new ChromaKeyAdapter(this, items);
        // Turning selection mode on makes getSelectedCount report real counts, which
        // updateBottomBar relies on; the list is still empty here and is filled in onResume.
        adapter.setSelectionMode(true);

        int decoWidth = DisplayUtils.dpToPx(this, 7.0F);
        SpacingItemDecoration deco = new SpacingItemDecoration(decoWidth);
        recyclerView.addItemDecoration(deco);

        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ChromaKeyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                updateBottomBar();
            }
        });

        emptyView = findViewById(R.id.emptyView);

        bottomBar = findViewById(R.id.lin_bottom_bar);
        // Starts hidden so the first selection triggers the slide-in animation in updateBottomBar.
        bottomBar.setVisibility(View.GONE);

        findViewById(R.id.btn_bottom_bar_record).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Home finishes the activity but still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing on pause means the screen comes back with nothing selected and the bar hidden;
        // the flags are reset without a redraw, and the reload in onResume redraws the grid.
        adapter.clearSelection();
        updateBottomBar();
    }

    private void loadItems() {
        items.clear();

        // A null or empty result leaves items empty, which shows the empty view.
        ArrayList<BookmarkItem> loaded = BookmarkManager.getInstance().loadItems(true);
        if (loaded != null && loaded.size() > 0) {
            items.addAll(loaded);
        }

        boolean isEmpty = items.isEmpty();
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

        // The adapter reads a private copy, so it must rebuild that copy from items before the
        // redraw is requested.
        adapter.refreshItems();
        adapter.notifyDataSetChanged();
        Logger.logVerbose("MixChromaKeyActivity", "loadItems:" + items.size());

        updateBottomBar();
    }

    private void updateBottomBar() {
        // The bar shows when at least one item is selected; each branch animates only on an actual
        // visibility change, so repeated calls in the same state do nothing.
        boolean show = adapter.getSelectedCount() > 0;

        if (show) {
            if (bottomBar.getVisibility() == View.GONE) {
                bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom));
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom));
                bottomBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_bottom_bar_record) {
            ArrayList<BookmarkItem> selectedItems = adapter.getSelectedItems();
            // Clicks in the adapter keep at most one item selected, so the first entry is the
            // chosen one; with none selected the tap does nothing.
            if (selectedItems.size() > 0) {
                BookmarkItem item = selectedItems.get(0);

                Intent intent = new Intent(this, RecordingActivity.class);
                // The bookmark path is parsed as a URI and handed to the recorder as the intent's
                // data.
                intent.setData(Uri.parse(item.path));
                startActivity(intent);
            }
        }
    }
}
