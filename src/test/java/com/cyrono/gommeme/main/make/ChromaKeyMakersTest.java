/*
 * Drives CMFromCameraActivity and CMFromGalleryActivity with real media made by ffmpeg, using
 * RenderTests to add segments, feed renderer messages and close each screen. Both makers write
 * their join output into the temp chroma-key folder, so leaveJoinFiles plants 5-second files under
 * the same names first. The tests then check that the made file has the length of the new
 * segments, with sound or without. Results are awaited with TestUi.until, because joining runs off
 * the main thread.
 */
package com.cyrono.gommeme.main.make;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.TestUi;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.makeguide.MakeGuideDialog;
import com.cyrono.gommeme.main.player.PlayerActivity;
import com.cyrono.gommeme.render.RenderTests;
import com.cyrono.gommeme.util.RecordClipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two chroma-key makers with their render threads running.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromaKeyMakersTest {

    /**
     * Two makes in a row, the second shorter: each joins its two segments into the made-chroma-key
     * folder and opens the player (type 0) on a file as long as its own segments, whatever longer
     * join files an earlier run left.
     */
    @Test
    public void cameraMakerJoinsSegmentsForPlayer() throws Exception {
        // Two rounds with the same setup, expecting 4 s and then 3.2 s, so a second round that
        // reused the first round's output would also fail.
        for (double seconds : new double[] {2, 1.6}) {
            ActivityController<CMFromCameraActivity> screen = Robolectric.buildActivity(CMFromCameraActivity.class).setup();
            // Planted after setup but before the segments exist, so a maker that kept these files
            // would produce 5 s instead of twice the segment length.
            leaveJoinFiles();
            RenderTests.segment(320, seconds);
            RenderTests.segment(320, seconds);
            screen.get().findViewById(R.id.btn_record_next_step).performClick();
            // A one-element array lets the lambda keep the intent, since getNextStartedActivity
            // hands each intent out only once.
            Intent[] next = new Intent[1];
            TestUi.until(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
            assertEquals(PlayerActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(0, next[0].getIntExtra("type", -1));
            File made = new File(next[0].getStringExtra("data"));
            assertEquals(AppConstants.rootChromakeyDir, made.getParent());
            // For 1.6 s segments the expected length is 3.2 s, and the 0.3 tolerance allows 2.9 to
            // 3.5 s. A stale 5-second join fails this check.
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
        // 4001 lies within the 4000 to 4002 range named in the method comment. The toast text must
        // equal the message sent.
        RenderTests.send(4001, "Can't play this video.");
        assertEquals("Can't play this video.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        RenderTests.close(screen, "CHROMAKEY_MAKE_FROM_GALLERY");
    }

    /**
     * Pipette and palette at a time with no frame leave the panel open; then two segments
     * without sound join into a file of their length without sound, whatever join files an
     * earlier run left.
     */
    @Test
    public void galleryMakerJoinsSoundlessSegments() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMFromGalleryActivity.class).setData(RenderTests.source(picked, 4));
        ActivityController<CMFromGalleryActivity> screen = Robolectric.buildActivity(CMFromGalleryActivity.class, intent).setup();
        // Each button gets 500 ms of looper time, after which the function panel must still be
        // visible.
        for (int button : new int[] {R.id.btn_function_pipette, R.id.btn_function_palette}) {
            screen.get().findViewById(button).performClick();
            TestUi.idle(500);
            assertEquals(View.VISIBLE, screen.get().findViewById(R.id.view_function_layout).getVisibility());
        }
        // Closes the panel before the recording part of the test.
        screen.get().findViewById(R.id.btn_function_finish).performClick();

        leaveJoinFiles();
        RenderTests.segment(310, 1.6);
        RenderTests.segment(310, 1.6);
        // Deletes the files that listClipsInDir(false, 310) returns, so the segments reach the
        // join without sound.
        for (File sound : RecordClipManager.getInstance().listClipsInDir(false, 310)) {
            sound.delete();
        }
        screen.get().findViewById(R.id.btn_record_next_step).performClick();
        Intent[] next = new Intent[1];
        TestUi.until(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
        File made = new File(next[0].getStringExtra("data"));
        // Two 1.6 s segments give 3.2 s.
        assertEquals(3.2, TestMedia.duration(made), 0.3);
        // A 5-second concat_audio is present, so a file without sound shows the stale track was
        // not used.
        assertFalse(TestMedia.hasAudio(made));
        RenderTests.close(screen, "CHROMAKEY_MAKE_FROM_GALLERY");
    }

    /** Recreated while its guide shows, the camera maker shows one guide, with both its pages. */
    @Test
    public void cameraMakerGuideOutlivesRecreation() {
        ActivityController<CMFromCameraActivity> screen = Robolectric.buildActivity(CMFromCameraActivity.class).setup();
        screen.recreate();
        // Idling lets the recreated activity's fragment transactions complete before the count.
        ShadowLooper.idleMainLooper();
        List<Fragment> guides = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MakeGuideDialog).collect(Collectors.toList());
        // Exactly one guide: a restored guide plus a newly added one would count two.
        assertEquals(1, guides.size());
        assertEquals(2, ((ViewPager) guides.get(0).getView().findViewById(R.id.viewpager)).getAdapter().getCount());
        RenderTests.close(screen, "CHROMAKEY_MAKE_FROM_CAMERA");
    }

    /** Longer join files where the makers write theirs, as a join that failed midway leaves them. */
    private static void leaveJoinFiles() throws Exception {
        // Files.move without options throws if concat_video or concat_audio already exists, so
        // neither name may be present in the folder when this runs.
        File dir = new File(AppConstants.tempChromakeyDir);
        // A 5-second red video without sound, built in a temp file and then moved into place.
        Files.move(TestMedia.video(File.createTempFile("join", ".mp4"), 5, "red", false).toPath(), new File(dir, "concat_video").toPath());
        Files.move(TestMedia.aac(File.createTempFile("join", ".m4a"), 5).toPath(), new File(dir, "concat_audio").toPath());
    }
}
