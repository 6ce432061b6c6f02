/*
 * Fills the two chroma-key folders on disk, opens the Mix screen, and checks that its grid lists
 * every bundled template plus the one made key. Picking the first cell shows the bottom bar, and
 * the bar's record button starts the recording screen with the picked file's path as the intent
 * data. The files must exist before the activity is set up, and the looper must idle before the
 * bar is checked.
 */
package com.cyrono.gommeme.main.mix;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.record.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Templates and made chroma keys in the grid; the picked one goes to the recording screen. */
@RunWith(RobolectricTestRunner.class)
public class MixGridTest {

    @Test
    public void pickedChromaKeyOpensRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every asset under "template" is copied out byte for byte, so the expected grid count
        // follows from this listing: three templates give four cells.
        String[] templates = app.getAssets().list("template");
        for (String name : templates) {
            File copy = new File(AppConstants.chromaKeyDir, name);
            // The folder may not exist yet, so mkdirs makes it first.
            copy.getParentFile().mkdirs();
            try (InputStream in = app.getAssets().open("template/" + name)) {
                Files.write(copy.toPath(), in.readAllBytes());
            }
        }
        File made = TestMedia.video(new File(AppConstants.rootChromakeyDir, "made.mp4"), 1, "green", false);

        MixChromaKeyActivity mix = Robolectric.buildActivity(MixChromaKeyActivity.class).setup().get();
        RecyclerView grid = mix.findViewById(R.id.recyclerView);
        View bottomBar = mix.findViewById(R.id.lin_bottom_bar);
        assertEquals(templates.length + 1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, mix.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, bottomBar.getVisibility());

        // The made chroma key comes first.
        grid.getChildAt(0).performClick();
        // The click only takes effect on the bottom bar once the main looper has run its queued
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        mix.findViewById(R.id.btn_bottom_bar_record).performClick();
        Intent record = shadowOf(mix).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), record.getComponent().getClassName());
        // The data is Uri.parse of a bare absolute path, so it has no scheme, and the expected
        // side is parsed the same way.
        assertEquals(Uri.parse(made.getAbsolutePath()), record.getData());
    }
}
