/*
 * Starts the launcher with no permissions granted and follows the permission guide through three
 * answers, each on a fresh guide built from the same intent. allow sets up a guide, presses its
 * allow button and consumes the request it started, so later checks of started activities see only
 * what the guide does next. A refusal with a rationale and an empty result both close the guide
 * without starting anything. Only an all-granted result, with the permissions also granted on the
 * application, sends it to a home screen that stays open.
 */
package com.cyrono.gommeme.permission;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher sends a fresh install to the permission guide; its answer decides what opens. */
@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    @Test
    public void freshInstallGoesThroughTheGuide() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing granted the launcher finishes at once and starts the guide.
        assertTrue(main.isFinishing());
        Intent toGuide = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionGuideActivity.class.getName(), toGuide.getComponent().getClassName());

        // Refused: the system now would show a rationale, so the guide just closes.
        PermissionGuideActivity guide = allow(toGuide);
        ShadowActivity.PermissionsRequest request = shadowOf(guide).getLastRequestedPermission();
        // The request covers exactly AppConstants.PERMISSIONS, in order, and the three results
        // below line up with its entries.
        assertArrayEquals(AppConstants.PERMISSIONS, request.requestedPermissions);
        for (String p : AppConstants.PERMISSIONS) {
            shadowOf(guide.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        // A single refusal among the three is enough for the guide to close.
        guide.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());

        // Interrupted: empty results grant nothing, and the guide closes.
        guide = allow(toGuide);
        // Reuses the request code read from the first guide.
        guide.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());

        // Granted: the home screen opens and stays.
        guide = allow(toGuide);
        request = shadowOf(guide).getLastRequestedPermission();
        // Robolectric's permission checks read the application's granted set, not the results
        // array, so the reopened home screen finds them granted only after this.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.PERMISSIONS);
        guide.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(guide.isFinishing());
        Intent toHome = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toHome.getComponent().getClassName());
        // The home screen built from the guide's intent must stay open and show the
        // make-chroma-key card.
        main = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.card_make_chromakey));
    }

    private static PermissionGuideActivity allow(Intent intent) {
        PermissionGuideActivity guide = Robolectric.buildActivity(PermissionGuideActivity.class, intent).setup().get();
        guide.findViewById(R.id.btn_allow).performClick();
        shadowOf(guide).getNextStartedActivity(); // the system's permission dialog
        return guide;
    }
}
