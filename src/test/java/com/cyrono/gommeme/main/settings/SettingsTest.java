/*
 * Opens the settings screen and walks every entry. The encoding-time label follows the stored
 * preference and a pick from its dialog. The storage entry shows a dialog naming the save folder,
 * the mail and privacy entries hand intents to the system, and every button on the page opens a
 * store link. Dialogs are DialogFragments, found by tag after idling the main looper.
 */
package com.cyrono.gommeme.main.settings;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recording time is kept, the storage dialog names the folder, the links go to the system. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsKeepChoicesAndHandOffLinks() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[] times = settings.getResources().getStringArray(R.array.encoding_time);
        TextView timeLabel = settings.findViewById(R.id.txt_settings_encoding_time);
        // The label shows the array entry at the stored index, so this holds whatever the default
        // index is.
        assertEquals(times[AppPrefs.getEncodingTime(settings)], timeLabel.getText().toString());

        settings.findViewById(R.id.btn_settings_encoding_time).performClick();
        AlertDialog dialog = dialog(settings, "TAG_DIALOG_TIME");
        // Picking row 0 must store index 0, update the label and dismiss the dialog, after which
        // its fragment is gone from the manager.
        shadowOf(dialog.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppPrefs.getEncodingTime(settings));
        assertEquals(times[0], timeLabel.getText().toString());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_TIME"));

        settings.findViewById(R.id.lin_settings_information_storage).performClick();
        TextView message = dialog(settings, "TAG_DIALOG_SAVE_DIR").findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(AppConstants.SAVE_DIR_PATH));

        settings.findViewById(R.id.lin_settings_information_email_to).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ver. 1.0.2 (3)"));
        settings.findViewById(R.id.lin_settings_information_privacy_policy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        // The other apps, not installed here, are handed to the store.
        ViewGroup page = (ViewGroup) settings.findViewById(R.id.lin_settings_information_storage).getParent();
        int apps = 0;
        // Only direct children of the page are checked. Each Button must start a view intent with
        // a market: URI, and there must be exactly six.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof Button) {
                page.getChildAt(i).performClick();
                Intent store = shadowOf(settings).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market", store.getData().getScheme());
                apps++;
            }
        }
        assertEquals(6, apps);
    }

    private static AlertDialog dialog(SettingsActivity settings, String tag) {
        // Showing a DialogFragment commits through the main looper, so idling first lets the tag
        // lookup find it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
