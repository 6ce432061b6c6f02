/*
 * Drives the video editor end to end on a generated red clip. It picks the grey filter and double
 * speed through the editor's own buttons, completes, and waits for the editor to start the player.
 * It then checks the exported file's folder and length against the source. Last, it reads the
 * export's first frame back through ffmpeg to check its colour.
 */
package com.cyrono.gommeme.record;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.TestUi;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.player.PlayerActivity;
import com.daasuu.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's filter and speed are what its export applies. */
@RunWith(RobolectricTestRunner.class)
public class EditorFilterExportTest {

    @Test
    public void exportsGreyAtDoubleSpeedAndOpensPlayer() throws Exception {
        // The measured length, not the nominal 4, is the reference for the halved duration checked
        // below.
        File video = TestMedia.video(new File(AppConstants.TEMP_DIR, "clip.mp4"), 4, "red", true);
        double seconds = TestMedia.duration(video);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("data", video.getPath())).setup().get();

        editor.findViewById(R.id.btn_filter).performClick();
        ViewGroup filters = editor.findViewById(R.id.view_function_filter);
        // There is one child view per filter, so the child at a filter's list index is that
        // filter's entry.
        assertEquals(FilterType.createFilterList().size(), filters.getChildCount());
        filters.getChildAt(FilterType.createFilterList().indexOf(FilterType.GREY)).performClick();
        assertEquals(FilterType.GREY.getTitle(), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        editor.findViewById(R.id.btn_function_save).performClick();
        editor.findViewById(R.id.btn_speed).performClick();
        editor.findViewById(R.id.radio_function_speed_double).performClick();
        editor.findViewById(R.id.btn_function_save).performClick();
        editor.findViewById(R.id.btn_complete).performClick();

        Intent[] started = new Intent[1];
        // The player starts only once the export has ended, which is not immediate, so this polls.
        // The one-slot array lets the lambda hand the started intent out.
        TestUi.until(() -> (started[0] = shadowOf(editor).getNextStartedActivity()) != null);
        Intent next = started[0];
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("type", -1));
        File out = new File(next.getStringExtra("data"));
        assertEquals(new File(AppConstants.PROJECT_DIR), out.getParentFile());
        // Double speed halves the length: a 4.0 s source must give 2.0 s, within 0.25 s.
        assertEquals(seconds / 2, TestMedia.duration(out), 0.25);

        // The source is red; a grey frame has R, G and B alike.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", out.getPath(), "-vframes", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // Java bytes are signed, so & 0xff maps, for example, -56 back to 200. The first three
        // bytes are the top-left pixel's R, G and B.
        int r = rgb[0] & 0xff, g = rgb[1] & 0xff, b = rgb[2] & 0xff;
        // A gap under 8 allows for compression rounding. The r > 40 check rules out a black frame,
        // which would pass the equality checks too.
        assertTrue("rgb " + r + "," + g + "," + b, Math.abs(r - g) < 8 && Math.abs(r - b) < 8 && r > 40);
    }
}
