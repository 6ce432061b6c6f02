/*
 * Backs the media store with an in-memory SQLite table holding one mp3 and one m4a, scripts the
 * shadow media player to report real lengths, and opens the editor on a 2 s clip. The sound list
 * then hands the editor a bundled sound from the first category of tab 0, and then the media-store
 * mp3 from tab 1. After each pick the test checks the editor's path, title and duration fields,
 * read by reflection, and its volume and cut buttons. rows and page walk the nested view pagers
 * and return null until the views exist, so each step is wrapped in a polling until.
 */
package com.cyrono.gommeme.main.sound;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.TestUi;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.record.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's sound list hands a bundled sound or a media-store mp3 to the editor. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickTest {

    /** The host's media store: a table the resolver reaches under the "media" authority. */
    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, made fresh with each provider instance.
            db = SQLiteDatabase.create(null);
            // The column names match MediaStore.Audio.Media's _ID, TITLE, DATA and DURATION, so
            // insertAudio's values and the app's queries fit this table unchanged.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI maps to the one audio table, and the selection, arguments and order pass
            // straight to SQLite, so the app's own filter decides which rows come back.
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the request URI with the new row id appended.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("audio", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void picksBundledSoundAndDeviceMp3() throws Exception {
        File video = TestMedia.video(new File(AppConstants.TEMP_DIR, "clip.mp4"), 2, "red", true);
        File mp3 = TestMedia.mp3(new File(AppConstants.rootDir, "Music/tone.mp3"), 1);
        // The asset's real length in seconds, read from the source tree and truncated to
        // milliseconds; for example, 3.0564 s would become 3056.
        int toneMs = (int) (TestMedia.duration(new File("src/main/assets/sounds/low_tone.mp3")) * 1000);
        int mp3Ms = (int) (TestMedia.duration(mp3) * 1000);
        // The host media player reports real lengths: the mp3 by its path, prepared a second after
        // it is picked (so it is selected before that), any other source (the asset, opened by
        // descriptor) as the low tone.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(mp3.getPath()))
                ? new ShadowMediaPlayer.MediaInfo(mp3Ms, 1000) : new ShadowMediaPlayer.MediaInfo(toneMs, 0));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // This mp3 is the only row tab 1 must show; the m4a row below has to be filtered out.
        insertAudio("Tone", mp3.getPath(), mp3Ms);
        insertAudio("Not an mp3", new File(AppConstants.rootDir, "Music/tone.m4a").getPath(), 1000);

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("data", video.getPath())).setup().get();
        // getDuration is private. Waiting for 2000 ensures the 2 s clip is loaded before the sound
        // button is pressed.
        TestUi.until(() -> (int) ReflectionHelpers.callInstanceMethod(editor, "getDuration") == 2000);

        // A 3 s bundled sound under the 2 s video: volume and cut both open.
        editor.findViewById(R.id.btn_sound).performClick();
        // The first category must show its two sounds once its page view exists.
        TestUi.until(() -> rows(editor, 0) != null && rows(editor, 0).getChildCount() == 2);
        pick(editor, rows(editor, 0), "Low Tone");
        assertSound(editor, "asset:///sounds/low_tone.mp3", "Low Tone", toneMs);
        assertTrue(editor.findViewById(R.id.btn_function_sound_vol).isEnabled());
        assertTrue(editor.findViewById(R.id.btn_function_sound_cut).isEnabled());

        // The mp3 tab lists the media store's mp3 only; a 1 s sound cannot be cut to the video.
        editor.findViewById(R.id.btn_function_sound_list).performClick();
        TestUi.until(() -> rows(editor, 1) != null);
        ((TabLayout) editor.findViewById(R.id.tabs)).getTabAt(1).select();
        // One row only: the m4a entry in the store is not listed.
        TestUi.until(() -> rows(editor, 1).getChildCount() == 1);
        pick(editor, rows(editor, 1), "Tone");
        assertSound(editor, mp3.getPath(), "Tone", mp3Ms);
        assertTrue(editor.findViewById(R.id.btn_function_sound_vol).isEnabled());
        // A 1 s sound under the 2 s video keeps volume enabled but disables cut.
        assertFalse(editor.findViewById(R.id.btn_function_sound_cut).isEnabled());
    }

    private static void insertAudio(String title, String path, int ms) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DURATION, ms);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Taps the first row, which must show the title, then its select button. */
    private static void pick(EditorActivity editor, RecyclerView rows, String title) throws Exception {
        View row = rows.getChildAt(0);
        assertEquals(title, ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        // The first tap on the row reveals its select button; tapping that button hands the sound
        // over and closes the list, whose fragment then disappears from the manager.
        row.performClick();
        TestUi.until(() -> rows.getChildAt(0).findViewById(R.id.btn_select).isShown());
        rows.getChildAt(0).findViewById(R.id.btn_select).performClick();
        TestUi.until(() -> editor.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SOUND_LIST") == null);
    }

    private static void assertSound(EditorActivity editor, String path, String title, int ms) {
        // Private editor fields, read by reflection, show what the pick stored.
        assertEquals(path, ReflectionHelpers.getField(editor, "soundPath"));
        assertEquals(title, ReflectionHelpers.getField(editor, "soundTitle"));
        assertEquals(ms, (int) ReflectionHelpers.getField(editor, "soundDuration"));
    }

    /** Tab 0: the rows of the first bundled category; tab 1: the mp3 rows. */
    private static RecyclerView rows(EditorActivity editor, int tab) {
        Fragment page = page(editor.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SOUND_LIST"), tab);
        // On tab 0 the outer pager's first page is itself a pager of categories, so the walk goes
        // one level deeper to its first page; on tab 1 the mp3 page is used directly.
        page = tab == 0 ? page(page, 0) : page;
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recyclerView);
    }

    private static Fragment page(Fragment parent, int index) {
        ViewPager pager = parent == null || parent.getView() == null ? null : parent.getView().findViewById(R.id.viewpager);
        // Any missing link (no fragment, no view yet, no pager, no adapter) yields null, which
        // callers treat as not ready.
        return pager == null || pager.getAdapter() == null ? null : ((SoundPagerAdapter) pager.getAdapter()).getItem(index);
    }
}
