/*
 * Runs the recording screen on a generated chroma-key clip with its render thread live, and plays
 * the render handler's part through RenderTests. A Robolectric shadow replaces the renderer's
 * setRecording, so tests see when recording is switched without any real encoding. Each test gets
 * a fresh screen from open() and must end with RenderTests.close, which checks that the render
 * thread stops. The tests cover the countdown timer, undo and joining, the guide's skip box,
 * message fan-out and redrawing the record button.
 */
package com.cyrono.gommeme.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.TestUi;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.mixguide.MixGuideDialog;
import com.cyrono.gommeme.render.ChromaKeyRenderer;
import com.cyrono.gommeme.render.RenderTests;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.util.HandlerRegistry;
import com.cyrono.gommeme.util.RecordClipManager;
import com.cyrono.gommeme.views.RecordButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mix screen over a real chroma-key clip, with its render thread running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingActivityTest.RecordingSpy.class, instrumentedPackages = "com.cyrono.gommeme.render")
public class RecordingActivityTest {

    /** Notes what the screen asks of the render handler's recording. */
    @Implements(ChromaKeyRenderer.class)
    public static class RecordingSpy {
        /**
         * It is static so the test can read it without reaching the shadow instance. It outlives
         * each test, so open() clears it first.
         */
        static final List<Boolean> calls = new ArrayList<>();

        /**
         * This replaces the renderer's method outright, so the real recording switch never runs in
         * these tests; only the argument is logged.
         */
        @Implementation
        protected void setRecording(boolean recording) {
            calls.add(recording);
        }
    }

    /**
     * Replaced on every open(), so a screen must be closed before open() runs again, or its
     * controller is lost unclosed.
     */
    private ActivityController<RecordingActivity> screen;

    @Before
    public void open() throws Exception {
        RecordingSpy.calls.clear();
        // The clip is 8 s long, with its size, rotation and length registered for the shadow
        // retriever.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
                .setData(RenderTests.source(new File(AppConstants.chromaKeyDir, "key.mp4"), 8));
        // setup() takes the screen through create, start and resume.
        screen = Robolectric.buildActivity(RecordingActivity.class, intent).setup();
    }

    /** The timer saved at 3 s counts 3, 2, 1 a second apart, then records; after the limit (1004) record is refused. */
    @Test
    public void timerCountsDownThenRecords() {
        click(R.id.btn_function_timer);
        click(R.id.radio_function_timer_3);
        click(R.id.btn_function_save);
        click(R.id.btn_record_toggle);
        List<String> counted = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Runs the work that is due now, which shows the current count's toast, before the
            // clock moves on.
            ShadowLooper.idleMainLooper();
            counted.add(((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
            assertEquals(List.of(), RecordingSpy.calls);
            // Advancing the main looper's clock by a second releases the next count. After the
            // third advance the timer ends and recording starts.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(List.of("3", "2", "1"), counted);
        // Exactly one call: the timer switches recording on once and never off.
        assertEquals(List.of(true), RecordingSpy.calls);

        // Marks the limit as reached, so the next press must give the maximum-duration toast.
        RenderTests.send(1004, null);
        click(R.id.btn_record_toggle);
        assertEquals(screen.get().getString(R.string.error_maximum_duration_record), ShadowToast.getTextOfLatestToast());
        RenderTests.close(screen, "Recording");
    }

    /** Undo drops the last of three segments and its files; next step joins the other two into result.mp4 for the editor. */
    @Test
    public void undoThenNextStepJoinsForEditor() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Three 2 s segments of mode 300 make 6 s of recording, each segment with its own
            // video and audio file.
            RenderTests.segment(300, 2);
        }
        RecordButton recordButton = screen.get().findViewById(R.id.btn_record_toggle);
        click(R.id.btn_record_clip_remover);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal lands later. 5e9 is in the units of segment's seconds * 1e9 payload and lies
        // between 6e9 for three segments and 4e9 for two, so this waits for exactly one to go.
        TestUi.until(() -> recordButton.getTotalDuration() < 5e9);
        // true lists the files that RenderTests.segment fills with video and false the audio ones.
        // Both lists must drop to two, so the removed segment's files are gone.
        assertEquals(2, RecordClipManager.getInstance().listClips(true).length);
        assertEquals(2, RecordClipManager.getInstance().listClips(false).length);

        click(R.id.btn_record_next_step);
        Intent[] next = new Intent[1];
        // Joining the clips takes time, so this polls for the editor's start.
        TestUi.until(() -> (next[0] = shadowOf(screen.get()).getNextStartedActivity()) != null);
        assertEquals(EditorActivity.class.getName(), next[0].getComponent().getClassName());
        File result = new File(next[0].getStringExtra("data"));
        assertEquals(new File(AppConstants.tempChromakeyDir, "result.mp4"), result);
        // Two 2 s segments joined give about 4 s.
        assertEquals(4, TestMedia.duration(result), 0.3);
        RenderTests.close(screen, "Recording");
    }

    /**
     * The mix guide shows whatever the home guide did, its arrow over the middle of its target,
     * until it is closed with its skip box ticked.
     */
    @Test
    public void mixGuideShowsUntilSkipped() throws Exception {
        // The screen from the @Before method is closed first, so that open() below does not
        // overwrite an unclosed controller.
        RenderTests.close(screen, "Recording");
        // Set before the next open() so the new screen sees it.
        AppPrefs.markMainGuideShown(RuntimeEnvironment.getApplication());
        open();
        MixGuideDialog guide = mixGuide();
        // Lets the guide lay out, so the arrow has a width and a position to compare.
        ShadowLooper.idleMainLooper();
        Rect target = new Rect();
        screen.get().findViewById(R.id.view_default_layout_functions).getGlobalVisibleRect(target);
        View arrow = guide.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.img_arrow);
        // The left margin centres the arrow on the target: a target centred at x = 540 with a 60
        // px arrow gives 510.
        assertEquals(target.centerX() - arrow.getWidth() / 2, ((FrameLayout.LayoutParams) arrow.getLayoutParams()).leftMargin);
        ((CheckBox) guide.getView().findViewById(R.id.chk_skip)).setChecked(true);
        guide.getView().findViewById(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();
        RenderTests.close(screen, "Recording");

        open();
        assertNull(mixGuide());
        RenderTests.close(screen, "Recording");
    }

    /**
     * Gives null when no MixGuideDialog fragment is attached, which is how the tests tell that the
     * guide is not showing.
     */
    private MixGuideDialog mixGuide() {
        return (MixGuideDialog) screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MixGuideDialog).findFirst().orElse(null);
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        // Idles so the click's posted work runs before the caller's next assertion.
        ShadowLooper.idleMainLooper();
    }

    /** A handler registered beside the screen's gets each render message too, and the screen still follows them. */
    @Test
    public void renderMessagesReachEveryHandler() throws Exception {
        List<Integer> got = new ArrayList<>();
        // Records each message's what only. Returning the result of add, which is true, marks the
        // message as handled by this handler.
        Handler listener = new Handler(Looper.getMainLooper(), msg -> got.add(msg.what));
        HandlerRegistry.getInstance().addHandler(listener);
        RenderTests.segment(300, 1);
        // Removed at once: the registry is a shared instance, so a handler left behind would keep
        // collecting in later tests.
        HandlerRegistry.getInstance().removeHandler(listener);
        // The order matches the sends in RenderTests.segment.
        assertEquals(List.of(1000, 1002, 1001), got);
        // The remover showing proves that the screen handled the same messages.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.btn_record_clip_remover).getVisibility());
        RenderTests.close(screen, "Recording");
    }

    /** The record button, taken off the screen and put back while recording, still draws its stop icon. */
    @Test
    public void recordButtonDrawsAfterReattach() {
        // With no timer saved, the toggle starts recording at once, hence the single true call
        // below.
        click(R.id.btn_record_toggle);
        // The first message of a segment, with 0 as payload, the way segment() sends it.
        RenderTests.send(1000, 0L);
        assertEquals(List.of(true), RecordingSpy.calls);
        RecordButton button = screen.get().findViewById(R.id.btn_record_toggle);
        TestUi.reattach(button);
        // There is no assertion: the test passes if drawing does not throw. createBitmap throws
        // for a zero size, so the button must also still have been laid out after reattaching.
        button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
        RenderTests.close(screen, "Recording");
    }
}
