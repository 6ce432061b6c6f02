package com.cyrono.gommeme.main.make;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.loading.SourceChoiceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The source choice: camera maker, or the system's picker and then the gallery maker. */
@RunWith(RobolectricTestRunner.class)
public class MakeSourceTest {

    @Test
    public void sourceChoiceOpensTheMaker() {
        MakeChromaKeyActivity make = choose(R.id.btn_make_self);
        assertEquals(CMFromCameraActivity.class.getName(), shadowOf(make).getNextStartedActivity().getComponent().getClassName());
        // The chooser finishes immediately after handing off to the camera maker.
        assertTrue(make.isFinishing());

        make = choose(R.id.btn_make_gallery);
        Intent picker = shadowOf(make).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // It stays alive so the picker's result can come back to it.
        assertFalse(make.isFinishing());
        Uri picked = Uri.parse("content://media/external/video/media/7");
        // Delivers the picked Uri through onActivityResult, as the request started with this
        // picker intent.
        shadowOf(make).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent maker = shadowOf(make).getNextStartedActivity();
        assertEquals(CMFromGalleryActivity.class.getName(), maker.getComponent().getClassName());
        assertEquals(picked, maker.getData());
        assertTrue(make.isFinishing());

        // A cancelled pick returns home.
        make = choose(R.id.btn_make_gallery);
        picker = shadowOf(make).getNextStartedActivity();
        shadowOf(make).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // Null means the cancel started nothing further.
        assertNull(shadowOf(make).getNextStartedActivity());
        assertTrue(make.isFinishing());
    }

    private static MakeChromaKeyActivity choose(int button) {
        MakeChromaKeyActivity make = Robolectric.buildActivity(MakeChromaKeyActivity.class).setup().get();
        // The cast assumes the choice dialog is the first fragment the new activity holds, and it
        // fails otherwise.
        SourceChoiceDialog dialog = (SourceChoiceDialog) make.getSupportFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(button).performClick();
        // Runs the work the click posted, so the next started activity is ready to read.
        shadowOf(Looper.getMainLooper()).idle();
        return make;
    }
}
