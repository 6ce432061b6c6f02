/*
 * Runs the editor on a clip in the temp folder and waits for its real output. The cut case drags
 * the end thumb back three of five seconds, saves, and polls the temp folder for a second,
 * readable file of about 2 s. It then checks that the cut range spans the shorter clip. The export
 * case picks a bundled sound, sets its volume, completes, and expects the player to open on a
 * projects-folder file with an audio track. open passes the "data" path with type 0 and idles half
 * a second before any click.
 */
package com.cyrono.gommeme.record;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.player.PlayerActivity;
import com.cyrono.gommeme.views.trimmer.TrimmingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

import static com.cyrono.gommeme.TestUi.drag;
import static com.cyrono.gommeme.TestUi.idle;
import static com.cyrono.gommeme.TestUi.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor's cut and export with a sound, on a real clip as the recording screen hands it over, through Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    @Test
    public void cutGivesTheEditorAShorterVideo() throws Exception {
        File source = TestMedia.video(new File(AppConstants.TEMP_DIR, "result.mp4"), 5, "red", true);
        EditorActivity editor = open(source);
        editor.findViewById(R.id.btn_video_cut).performClick();
        idle(200);
        TrimmingView range = editor.findViewById(R.id.view_function_video_cut);
        assertEquals(5000, range.getMaxDuration(), 50);
        View bar = ((ViewGroup) range.findViewById(R.id.seekBarLayout)).getChildAt(0);
        // 5 px past the inner edge of the right margin, on the end thumb.
        float end = bar.getWidth() - TrimmingView.EDGE_WIDTH + 5;
        // Three fifths of the track between the edges is three seconds of the 5 s clip, so the end
        // moves from 5000 to 2000 ms.
        drag(bar, end, end - 3 * (bar.getWidth() - 2 * TrimmingView.EDGE_WIDTH) / 5f);
        editor.findViewById(R.id.btn_function_save).performClick();
        // A one-slot array lets the lambda hand out the file it found.
        File[] cut = new File[1];
        until(() -> {
            // Any file in the folder other than the source counts as the cut output.
            File[] made = new File(AppConstants.TEMP_DIR).listFiles((dir, name) -> !name.equals(source.getName()));
            try {
                cut[0] = made[0];
                // A null or empty listing, or a file that cannot be read yet, throws here and
                // counts as not ready.
                return made.length == 1 && TestMedia.duration(made[0]) > 0;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(2.0, TestMedia.duration(cut[0]), 0.3);
        idle(1000);
        editor.findViewById(R.id.btn_video_cut).performClick();
        // After the save the editor works on the cut clip, so the range now tops out near 2000 ms.
        assertEquals(2000, range.getMaxDuration(), 300);
    }

    /** On a device whose numbers take a decimal comma (Robolectric restores the locale after). */
    @Test
    public void completeWithASoundExportsAndOpensThePlayer() throws Exception {
        // Numbers formatted by the default locale now use a decimal comma, and the export must
        // still produce a playable file with sound.
        Locale.setDefault(Locale.GERMANY);
        File silent = TestMedia.video(new File(AppConstants.TEMP_DIR, "result.mp4"), 3, "blue", false);
        EditorActivity editor = open(silent);
        // Hands the editor the bundled mid tone with the 2063 ms length stated here, skipping the
        // sound list.
        editor.selectSound("asset:///sounds/mid_tone.mp3", "Mid Tone", 2063);
        editor.findViewById(R.id.btn_sound).performClick();
        editor.findViewById(R.id.btn_function_sound_vol).performClick();
        ((SeekBar) editor.findViewById(R.id.seekbar_function_sound_volume_external)).setProgress(80);
        editor.findViewById(R.id.btn_function_save).performClick();
        editor.findViewById(R.id.btn_function_save).performClick();
        editor.findViewById(R.id.btn_complete).performClick();
        until(editor::isFinishing);

        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // The export hands the player type 2, and its output is placed in the projects folder.
        assertEquals(2, next.getIntExtra("type", -1));
        File out = new File(next.getStringExtra("data"));
        assertEquals(new File(AppConstants.PROJECT_DIR), out.getParentFile());
        assertTrue(TestMedia.hasAudio(out));
    }

    private static EditorActivity open(File video) {
        Intent intent = new Intent().putExtra("data", video.getAbsolutePath()).putExtra("type", 0);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        // Gives the editor half a second of clock time to load the clip before the callers press
        // anything.
        idle(500);
        return editor;
    }
}
