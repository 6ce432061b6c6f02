/*
 * Three tests of MainActivity with every permission the app lists already granted. The first seeds
 * the chroma-key folder and checks the template copy, the once-only guide and the four navigation
 * targets. The second holds AsyncTask work on a paused executor so that recreation happens
 * mid-copy. The third re-attaches a guide view and draws it through a Canvas that rejects recycled
 * bitmaps. find looks up dialogs among the activity's top-level support fragments.
 */
package com.cyrono.gommeme.main;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.TestUi;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.loading.LoadingDialog;
import com.cyrono.gommeme.main.guide.dialog.GuideDialogFragment;
import com.cyrono.gommeme.main.make.MakeChromaKeyActivity;
import com.cyrono.gommeme.main.mix.MixChromaKeyActivity;
import com.cyrono.gommeme.main.projects.MyProjectsActivity;
import com.cyrono.gommeme.main.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home screen copies the bundled templates, shows its guide once and opens the four screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeCopiesTemplatesShowsGuideOnceAndOpensScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With permissions granted up front, the home starts as it does once the user has allowed
        // them.
        shadowOf(app).grantPermissions(AppConstants.PERMISSIONS);
        File dir = new File(AppConstants.chromaKeyDir);
        dir.mkdirs();
        // A file already in place with content "mine". It is skipped in the byte comparison and
        // must still hold "mine" afterwards.
        File kept = new File(dir, "template_1.mp4");
        Files.write(kept.toPath(), "mine".getBytes());
        // A file that must be gone once copying ends.
        File boom = new File(dir, "boom.mp4");
        Files.write(boom.toPath(), "boom".getBytes());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment guide = find(home, GuideDialogFragment.class);
        assertNotNull(guide);
        // An effectively final copy for the lambda, because home is reassigned further down.
        MainActivity first = home;
        // The loading dialog's removal is taken as the sign that copying has finished.
        TestUi.until(() -> find(first, LoadingDialog.class) == null);
        for (String name : app.getAssets().list("template")) {
            File copy = new File(dir, name);
            if (!copy.equals(kept)) {
                try (InputStream in = app.getAssets().open("template/" + name)) {
                    assertArrayEquals(name, in.readAllBytes(), Files.readAllBytes(copy.toPath()));
                }
            }
        }
        assertEquals("mine", new String(Files.readAllBytes(kept.toPath())));
        assertFalse(boom.exists());

        guide.getView().findViewById(R.id.btn_close).performClick();
        // Idling runs the work the close click posted, before a second activity is built.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh instance showing no guide proves the guide's shown state outlived the first
        // activity.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(find(home, GuideDialogFragment.class));

        int[] controls = {R.id.card_make_chromakey, R.id.card_manipulation_chromakey, R.id.btn_album, R.id.btn_settings};
        Class<?>[] screens = {MakeChromaKeyActivity.class, MixChromaKeyActivity.class, MyProjectsActivity.class, SettingsActivity.class};
        // controls and screens line up by index. getNextStartedActivity removes the intent it
        // returns, so each click is checked against its own intent.
        for (int i = 0; i < controls.length; i++) {
            home.findViewById(controls[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Recreated while copying, with its guide open: neither the old copy nor its dialogs are left. */
    @Test
    public void recreatedHomeLeavesNoStaleDialogs() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.PERMISSIONS);
        // Background AsyncTask work is queued here and held until runAll, so the copy is still
        // pending when the activity is recreated.
        PausedExecutorService copies = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(copies);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.recreate();
        // Runs the held copy only after recreation. The idle that follows delivers its main-thread
        // results.
        copies.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(screen.get(), LoadingDialog.class));
        assertNull(find(screen.get(), GuideDialogFragment.class));
    }

    private static Fragment find(MainActivity home, Class<?> type) {
        // Searches only top-level fragments and returns the first of the given type, or null.
        return home.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().orElse(null);
    }

    /**
     * The guide's last page, taken off the screen and put back, draws no recycled bitmap (which a
     * device's canvas refuses).
     */
    @Test
    public void guideDrawsAfterReattach() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.PERMISSIONS);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUi.until(() -> find(home, LoadingDialog.class) == null);
        // The guide's pages are its child fragments, and the last one in the list is taken as the
        // last page.
        List<Fragment> pages = find(home, GuideDialogFragment.class).getChildFragmentManager().getFragments();
        View holeView = pages.get(pages.size() - 1).getView().findViewById(R.id.holeView);
        TestUi.reattach(holeView);
        // Only the drawBitmap(Bitmap, float, float, Paint) overload is checked, and each bitmap is
        // tested before being passed on.
        holeView.draw(new Canvas(Bitmap.createBitmap(holeView.getWidth(), holeView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                assertFalse(bitmap.isRecycled());
                super.drawBitmap(bitmap, left, top, paint);
            }
        });
    }
}
