/*
 * Puts two real clips and one empty file in the projects folder, registers a recording media
 * provider, and opens the projects screen. The list must hold only the two non-empty clips, oldest
 * first, and tapping a row starts the player on that path. The delete helper goes through the
 * menu, a row selection, the bottom-bar button and a confirmation that back cannot dismiss. Each
 * delete must remove the file from disk and hand its path to the media provider. The empty view
 * appears only once the last item is gone.
 */
package com.cyrono.gommeme.main.projects;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.player.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The non-empty mp4 files of the projects folder, played on a tap, deleted after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class MyProjectsTest {

    @Test
    public void projectsAreListedPlayedAndDeleted() throws Exception {
        File first = TestMedia.video(new File(AppConstants.PROJECT_DIR, "first.mp4"), 1, "red", false);
        // Ten seconds older than second, so first is row 0 and second is row 1, which the taps
        // below rely on.
        first.setLastModified(first.lastModified() - 10000);
        File second = TestMedia.video(new File(AppConstants.PROJECT_DIR, "second.mp4"), 1, "blue", false);
        // A zero-length mp4 that must not be listed, which is why the count is 2.
        new File(AppConstants.PROJECT_DIR, "empty.mp4").createNewFile();
        // Registered before the activity is built, so the screen's deletes reach it.
        MediaRows media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);

        MyProjectsActivity projects = Robolectric.buildActivity(MyProjectsActivity.class).setup().get();
        RecyclerView list = projects.findViewById(R.id.recyclerView);
        View emptyView = projects.findViewById(R.id.emptyView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, emptyView.getVisibility());

        list.getChildAt(1).performClick();
        Intent play = shadowOf(projects).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(second.getAbsolutePath(), play.getStringExtra("data"));

        delete(projects, list, first);
        assertTrue(second.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, emptyView.getVisibility());

        delete(projects, list, second);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        // The provider receives the paths in the order the files were deleted.
        assertEquals(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath()), media.deleted);
    }

    /** Delete mode from the menu, the first item tapped, delete, and the confirmation accepted. */
    private static void delete(MyProjectsActivity projects, RecyclerView list, File file) {
        shadowOf(projects).clickMenuItem(R.id.menu_delete);
        // Advances the main looper a full second, so work posted on entering delete mode, even
        // with a delay, has run before the row is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Row 0 is always the intended file here: first is the oldest, and after it goes, second
        // is the only row.
        list.getChildAt(0).performClick();
        projects.findViewById(R.id.btn_bottom_bar_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) projects.getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_DELETE")).getDialog();
        assertTrue(file.exists());
        confirm.onBackPressed(); // not cancellable: back leaves the question open
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    /** The device's media index, as far as the screen uses it: the rows it asks to drop. */
    public static class MediaRows extends ContentProvider {
        /**
         * Selection arguments of every delete call, kept in call order.
         */
        final List<String> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row deleted per argument, so the count matches the paths passed in.
            deleted.addAll(Arrays.asList(args));
            return args.length;
        }
    }
}
