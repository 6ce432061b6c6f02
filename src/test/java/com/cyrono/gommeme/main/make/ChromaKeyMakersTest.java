package com.cyrono.gommeme.main.make;

import android.content.Intent;
import android.os.Environment;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.TestUi;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.player.PlayerActivity;
import com.cyrono.gommeme.render.RenderTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two chroma-key makers with their render threads running.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromaKeyMakersTest {

    /**
     * Two makes in a row, the second shorter: each joins its two segments into the made-chroma-key
     * folder and opens the player (type 0) on a file as long as its own segments.
     */
    @Test
    public void cameraMakerJoinsSegmentsForPlayer() throws Exception {
        for (double seconds : new double[] {2, 1.6}) {
            ActivityController<CMFromCameraActivity> screen = Robolectric.buildActivity(CMFromCameraActivity.class).setup();
            RenderTests.segment(320, seconds);
            RenderTests.segment(320, seconds);
            screen.get().findViewById(R.id.btn_record_next_step).performClick();
            Intent[] next = new Intent[1];
            TestUi.until(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
            assertEquals(PlayerActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(0, next[0].getIntExtra("type", -1));
            File made = new File(next[0].getStringExtra("data"));
            assertEquals(AppConstants.rootChromakeyDir, made.getParent());
            assertEquals(2 * seconds, TestMedia.duration(made), 0.3);
            assertTrue(screen.get().isFinishing());
            RenderTests.close(screen, "CHROMAKEY_MAKE_FROM_CAMERA");
        }
    }

    /** A picked video the renderer can't play (4000 to 4002) closes the gallery maker with the message. */
    @Test
    public void galleryMakerClosesOnMediaError() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMFromGalleryActivity.class).setData(RenderTests.source(picked, 4));
        ActivityController<CMFromGalleryActivity> screen = Robolectric.buildActivity(CMFromGalleryActivity.class, intent).setup();
        RenderTests.send(4001, "Can't play this video.");
        assertEquals("Can't play this video.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        RenderTests.close(screen, "CHROMAKEY_MAKE_FROM_GALLERY");
    }
}
