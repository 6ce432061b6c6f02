/*
 * Drives the player screen on generated mp4s: playback and seeking against the time labels,
 * trimming into a new file or over the current one, sharing, and confirmed deletion. open builds
 * the activity from a "data" path and a "type" extra, then waits until the seek bar has a length.
 * trim builds on open: it seeds frame thumbnails, drags the two range thumbs, picks a save choice,
 * and returns the path that the next started player receives. Media-store deletes in every test go
 * through the null provider set in setUp.
 */
package com.cyrono.gommeme.main.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.views.trimmer.TrimmingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.cyrono.gommeme.TestUi.drag;
import static com.cyrono.gommeme.TestUi.idle;
import static com.cyrono.gommeme.TestUi.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player on real mp4s: ExoPlayer reads the file, its clock follows Robolectric's, and trims run Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** Robolectric's fake media store throws when a delete matches no row (a device deletes none): without it the app's row deletes are only recorded. */
    @Before
    public void setUp() {
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    @Test
    public void playPauseAndSeekFollowTheVideo() throws Exception {
        PlayerActivity player = open(TestMedia.video(new File(AppConstants.rootDir, "play.mp4"), 5, "red", true), 3);
        SeekBar bar = player.findViewById(R.id.seekbar);
        // The bar's maximum is the duration in milliseconds, so a 5 s clip gives 5000.
        assertEquals(5000, bar.getMax());
        assertTimes(player, "0:00", "-0:05");

        player.findViewById(R.id.btn_play_pause).performClick();
        // After 1.7 s of play the labels read 0:01 and -0:03, so both drop the fraction of 1.7 s
        // and 3.3 s.
        idle(1700);
        assertTimes(player, "0:01", "-0:03");
        assertTrue(bar.getProgress() >= 1000);

        player.findViewById(R.id.btn_play_pause).performClick();
        // While paused, another second of clock time must leave both labels unchanged.
        idle(1000);
        assertTimes(player, "0:01", "-0:03");

        // Picks the x at 80 % of the track inside the padding; on a 5000 ms bar this lands at 4000
        // ms, shown as 0:04 with -0:01 left.
        float at = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
        // Down and up at the same point, so the bar jumps there without sliding.
        drag(bar, at, at);
        idle(200);
        assertTimes(player, "0:04", "-0:01");
    }

    @Test
    public void trimsIntoANewFileOrInPlace() throws Exception {
        PlayerActivity shortOne = open(TestMedia.video(new File(AppConstants.rootDir, "short.mp4"), 3, "blue", false), 3);
        shortOne.findViewById(R.id.btn_trim).performClick();
        // A 3 s clip is refused with the duration toast, and the trim controls stay hidden.
        assertEquals(shortOne.getString(R.string.trimming_not_supported_duration), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, shortOne.findViewById(R.id.lin_trimming_command).getVisibility());

        File source = TestMedia.video(new File(AppConstants.rootDir, "source.mp4"), 5, "green", true);
        // Choice 0 leaves the source alone and writes a new 2 s file, which lands in the projects
        // folder for type 3.
        File copy = trim(source, 3, 0);
        assertNotEquals(source, copy);
        assertEquals(new File(AppConstants.PROJECT_DIR), copy.getParentFile());
        assertEquals(2.0, TestMedia.duration(copy), 0.3);
        assertEquals(5.0, TestMedia.duration(source), 0.3);

        // Snapshot of the folder, so the in-place save with choice 1 can be shown to add no file.
        File[] before = new File(AppConstants.rootDir).listFiles();
        assertEquals(source, trim(source, 3, 1));
        assertEquals(2.0, TestMedia.duration(source), 0.3);
        assertEquals(before.length, new File(AppConstants.rootDir).listFiles().length);

        // A made chroma key kept as a new file stays with the made keys, where the Mix list looks.
        File key = TestMedia.video(new File(AppConstants.videoDir, "key.mp4"), 5, "green", false);
        // With type 0 and choice 0 the new file stays next to its source in videoDir, not in the
        // projects folder.
        File trimmedKey = trim(key, 0, 0);
        assertEquals(new File(AppConstants.videoDir), trimmedKey.getParentFile());
        assertNotEquals(key, trimmedKey);
        assertEquals(2.0, TestMedia.duration(trimmedKey), 0.3);
        assertEquals(5.0, TestMedia.duration(key), 0.3);

        // A current file that can't be written: the player reopens on the kept work file instead.
        File locked = TestMedia.video(new File(AppConstants.rootDir, "locked.mp4"), 5, "green", true);
        // setReadOnly alone does not stop a process running as root, but the immutable flag set by
        // chattr does. The finally block clears the flag so the file can be removed afterwards.
        locked.setReadOnly();
        new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor();
        try {
            // Choice 1 on the locked file must still yield a 2 s trimmed file, at a different
            // path.
            File kept = trim(locked, 3, 1);
            assertNotEquals(locked, kept);
            assertEquals(2.0, TestMedia.duration(kept), 0.3);
        } finally {
            new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
        }
    }

    @Test
    public void sharesAndDeletesAfterConfirmation() throws Exception {
        File video = TestMedia.video(new File(AppConstants.rootDir, "gone.mp4"), 2, "white", false);
        PlayerActivity player = open(video, 3);
        player.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // Share starts a chooser whose wrapped intent is a send.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        player.findViewById(R.id.btn_delete).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the question is open the file is untouched; only the positive button removes it
        // and finishes the player.
        assertTrue(video.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(video.exists());
        assertTrue(player.isFinishing());
    }

    /** Trims the 5 s source of the given type to about 1..3 s by dragging the two thumbs, saves with the given choice, and returns the file the player reopens on. */
    private static File trim(File source, int type, int choice) throws Exception {
        PlayerActivity player = open(source, type);
        for (int i = 0; i < 10; i++) {
            // Seeds ten thumbnails at 0, 555, 1110 … 4995 ms. 5000 / 9 is 555 in integer math, and
            // the retriever takes microseconds, hence the factor 1000.
            ShadowMediaMetadataRetriever.addFrame(source.getAbsolutePath(), i * (5000 / 9) * 1000L, Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888));
        }
        player.findViewById(R.id.btn_trim).performClick();
        idle(200);
        RecyclerView frames = player.findViewById(R.id.recyclerView);
        // All ten seeded frames must reach the strip, and the first view must already show its
        // bitmap.
        assertEquals(10, frames.getAdapter().getItemCount());
        assertNotNull(((ImageView) frames.getChildAt(0)).getDrawable());
        View range = ((ViewGroup) player.findViewById(R.id.seekBarLayout)).getChildAt(0);
        // perSecond is the track width between the two edges divided by the 5 s length.
        float edge = TrimmingView.EDGE_WIDTH, perSecond = (range.getWidth() - 2 * edge) / 5f;
        // Grabs the left thumb 5 px inside its edge and moves it one second right, so the start
        // becomes 1000 ms.
        drag(range, edge - 5, edge - 5 + perSecond);
        // Grabs the right thumb 5 px past the inner edge of the right margin and moves it two
        // seconds left, so the end becomes 3000 ms; the result is a 2 s clip.
        drag(range, range.getWidth() - edge + 5, range.getWidth() - edge + 5 - 2 * perSecond);
        TrimmingView timeline = player.findViewById(R.id.timeline);
        assertEquals(1000, timeline.getStartTime(), 50);
        assertEquals(3000, timeline.getEndTime(), 50);

        player.findViewById(R.id.btn_trim_ok).performClick();
        idle(100);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The choice index selects the dialog row; the callers' asserts show that 0 writes a new
        // file and 1 replaces the current one.
        choices.performItemClick(choices.getChildAt(choice), choice, choice);
        // The intent is read only after the player has finished and started its successor.
        until(player::isFinishing);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getIntExtra("type", -1));
        // The successor's "data" extra is the trimmed file's path, which callers compare with the
        // source.
        return new File(next.getStringExtra("data"));
    }

    private static PlayerActivity open(File video, int type) {
        Intent intent = new Intent().putExtra("data", video.getAbsolutePath()).putExtra("type", type);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        SeekBar bar = player.findViewById(R.id.seekbar);
        // Waits until the duration is known, so callers never press anything on an unprepared
        // clip.
        until(() -> bar.getMax() > 0);
        return player;
    }

    private static void assertTimes(PlayerActivity player, String time, String remaining) {
        assertEquals(time, ((TextView) player.findViewById(R.id.txt_time)).getText().toString());
        assertEquals(remaining, ((TextView) player.findViewById(R.id.txt_remaining)).getText().toString());
    }
}
