/*
 * Shows the recorded projects as a list of thumbnails, opens one in the player on a tap, and lets
 * the user enter a selection mode to delete several of them. The list is rebuilt from the project
 * folder whenever the activity resumes and whenever a FileObserver reports a change. All reloads
 * go through reloadProjects, which queues message 0 so that handleMessage does the rescan. The
 * projects list is the same ArrayList the adapter reads, so it is filled in place and never
 * replaced.
 */
package com.cyrono.gommeme.main.projects;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.loading.ConfirmDialog;
import com.cyrono.gommeme.main.BaseActivity;
import com.cyrono.gommeme.main.player.PlayerActivity;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.FileUtils;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.MediaScanUtils;
import com.cyrono.gommeme.util.WeakCallbackHandler;
import com.cyrono.gommeme.views.SpacingItemDecoration;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MyProjectsActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {

    private Button deleteButton;

    /**
     * Shared by reference with ProjectsAdapter, so handleMessage must clear and refill this
     * instance rather than assign a new list.
     */
    private ArrayList<ProjectFile> projects = new ArrayList<>();

    private FileObserver fileObserver;

    private RecyclerView recyclerView;
    private ProjectsAdapter adapter;

    private View emptyView, bottomBar;

    /**
     * Mirrors the adapter's own flag. toggleSelectionMode is the only place that changes both
     * together.
     */
    private boolean selectionMode;


    private WeakCallbackHandler<MyProjectsActivity> handler = new WeakCallbackHandler<>(this);


    /**
     * Rescans the project folder for message 0 and rebuilds the list. Each reload creates new
     * ProjectFile objects, so every selected flag is lost, and updateDeleteButton then recomputes
     * the count from the fresh list.
     */
    @Override
    public boolean handleMessage(Message msg) {

        projects.clear();
        FileUtils.createDefaultDirs();

        File folder = new File(AppConstants.PROJECT_DIR);
        // The match is case-sensitive, so a name ending in ".MP4" is skipped. listFiles returns
        // null if the folder cannot be read, which leaves the list empty.
        File[] listOfFiles = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".mp4");
            }
        });

        if (listOfFiles != null) {

            Arrays.sort( listOfFiles, new Comparator()
            {
                public int compare(Object o1, Object o2) {

                    return compareFiles((File) o1, (File) o2);
                }


                // Sorts by modification time in ascending order, oldest first. For example, files
                // stamped 1000 and 2000 compare as -1, so the file at 1000 comes first.
                public int compareFiles(File file1, File file2) {

                    return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
                }

            } );

            for (File file : listOfFiles) {
                if (file.isFile()) {
                    // Directories and zero-length files are left out, so a file that has just been
                    // created and is still empty does not appear until a later reload.
                    if (file.length() > 0) {
                        ProjectFile pf = new ProjectFile(file);
                        projects.add(pf);
                    }
                }
            }
        }

        Logger.logVerbose("MyProjectsActivity", "initAlbumFiles:" + projects.size());

        emptyView.setVisibility(projects.size() == 0 ? View.VISIBLE : View.GONE);

        adapter.notifyDataSetChanged();

        updateDeleteButton();
        // Returning false reports the message as not handled by this callback.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_projects);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // FileObserver callbacks arrive on the observer's own thread, so onEvent only requests a
        // reload and does not touch any views. The observer is created once here and is started
        // and stopped in onResume and onPause.
        if (fileObserver == null) {
            fileObserver = new FileObserver(new File(AppConstants.PROJECT_DIR).getAbsolutePath(), FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF) {
                @Override
                public void onEvent(int event, String path) {
                    Logger.logVerbose("MyProjectsActivity", "onEvent:" + event + " path:" + path);
                    reloadProjects();
                }
            };
            Logger.logVerbose("MyProjectsActivity", "FileObserver:" + new File(AppConstants.PROJECT_DIR).getAbsolutePath());
        }

        setupViews();
    }


    private void setupViews() {

        recyclerView = findViewById(R.id.recyclerView);

        int spacing = DisplayUtils.dpToPx(this, 7);
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(spacing);
        recyclerView.addItemDecoration(itemDecoration);

        adapter = new ProjectsAdapter(this, projects);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        adapter.setOnItemClickListener(new ProjectsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // By the time this runs, the adapter has already toggled the item's selected flag,
                // so in selection mode only the button and menu state need refreshing.
                if (isSelectionMode()) {
                    updateDeleteButton();
                } else {
                    Intent intent = new Intent(MyProjectsActivity.this, PlayerActivity.class);
                    intent.putExtra("data", projects.get(position).file.getAbsolutePath());
                    startActivity(intent);
                }
            }
        });

        emptyView = findViewById(R.id.emptyView);
        bottomBar = findViewById(R.id.lin_bottom_bar);
        bottomBar.setVisibility(View.GONE);
        deleteButton = findViewById(R.id.btn_bottom_bar_delete);
        deleteButton.setOnClickListener(this);
    }


    /**
     * Dropping any pending message 0 before sending a new one collapses a burst of file events,
     * such as the several events a single delete produces, into one queued rescan.
     */
    private void reloadProjects() {

        if (handler != null) {
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_delete, menu);

        return true;
    }


    /**
     * Runs again after each invalidateOptionsMenu call from updateDeleteButton. The delete item is
     * disabled when the list is empty, and it shows a close icon while selection mode is on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.menu_delete);

        item.setEnabled(!projects.isEmpty());

        if (isSelectionMode()) {
            item.setIcon(R.drawable.ic_btn_nav_close);
        } else {
            item.setIcon(R.drawable.ic_btn_nav_del);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_delete) {
            toggleSelectionMode();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Changes made while the activity was paused are not observed, so the reload here catches up
     * before watching resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadProjects();
        fileObserver.startWatching();
    }


    @Override
    protected void onPause() {
        super.onPause();
        fileObserver.stopWatching();
    }


    private boolean isSelectionMode() {
        return selectionMode;
    }


    /**
     * getSelectedCount returns 0 outside selection mode, so the bottom delete button is disabled
     * whenever selection mode is off.
     */
    private void updateDeleteButton() {

        int count = adapter.getSelectedCount();

        deleteButton.setEnabled(count > 0);

        invalidateOptionsMenu();
    }


    /**
     * Leaving selection mode makes the adapter clear every selected flag, so re-entering always
     * starts with nothing selected.
     */
    private void toggleSelectionMode() {

        selectionMode = !selectionMode;

        adapter.setSelectionMode(selectionMode);

        updateDeleteButton();

        if (selectionMode) {
            Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_bottom);
            bottomBar.startAnimation(bottomUp);

            bottomBar.setVisibility(View.VISIBLE);
        } else {
            Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_bottom);
            bottomBar.startAnimation(bottomDown);

            bottomBar.setVisibility(View.GONE);
        }
    }


    /**
     * An existing dialog under the same tag is reused rather than shown twice. The click listener
     * is rebound on every call because it captures this call's files.
     */
    private void deleteProjects(final ProjectFile... files){
        ConfirmDialog dialog = (ConfirmDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE");

        if (dialog == null) {
            dialog = ConfirmDialog.newInstanceWithOptions(0, R.string.file_delete_alert, R.string.delete, R.string.cancel, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE");
        }

        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                int size = files.length;
                if (size > 0) {

                    // A null entry in files leaves its path slot null, and that array is passed on
                    // to both delete helpers.
                    String[] paths = new String[size];
                    for (int i = 0; i < size; i++) {
                        ProjectFile file = files[i];
                        if (file != null) {
                            paths[i] = file.file.getAbsolutePath();
                        }
                    }

                    FileUtils.deleteFiles(paths);
                    MediaScanUtils.deleteMediaByPaths(MyProjectsActivity.this, paths);

                }
                // Whether or not anything was deleted, confirming leaves selection mode and
                // rescans the folder. The dialog is dismissed for any button.
                toggleSelectionMode();
                reloadProjects();
            }

                dialogInterface.dismiss();
            }
        });

    }


    @Override
    public void onClick(View view) {
        // The confirmation dialog opens only when at least one project is selected.
        if (view.getId() == R.id.btn_bottom_bar_delete) {
            ArrayList<ProjectFile> selectedProjects = adapter.getSelectedProjects();

            if (selectedProjects.size() > 0) {
                ProjectFile[] files = new ProjectFile[selectedProjects.size()];
                files = selectedProjects.toArray(files);
                deleteProjects(files);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and only a second press closes the activity.
        if (isSelectionMode()) {
            toggleSelectionMode();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        fileObserver.stopWatching();
    }
}
