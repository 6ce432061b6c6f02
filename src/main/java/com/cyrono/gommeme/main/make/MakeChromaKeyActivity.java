/*
 * Shows SourceChoiceDialog as soon as it is created and keeps no screen of its own. The dialog's
 * choice arrives in onSourceSelected. The camera choice opens the camera maker and finishes at
 * once. The other choice waits in onActivityResult for the picker. A fragment-lifecycle callback
 * finishes the activity when the dialog is destroyed without a choice.
 */
package com.cyrono.gommeme.main.make;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.cyrono.gommeme.loading.SourceChoiceDialog;
import com.cyrono.gommeme.main.BaseActivity;

/**
 * Asks for the source of a new chroma key and opens its maker: the camera, or the system's video
 * picker and then the gallery maker with the picked Uri as data. Closes once the next screen is
 * open, or when the pick or the dialog is given up.
 */
public class MakeChromaKeyActivity extends BaseActivity implements SourceChoiceDialog.SourceListener {

    private static final int REQUEST_PICK_VIDEO = 1;

    /**
     * Set before the dialog goes away, so the lifecycle callback can tell a choice from a
     * dismissal.
     */
    private boolean chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog gone without a choice closes this screen too.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                if (!chosen) {
                    finish();
                }
            }
        }, false);

        SourceChoiceDialog dialog = SourceChoiceDialog.newInstance();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onSourceSelected(int which) {
        chosen = true;
        // 0 is the camera; any other value opens the video picker.
        if (which == 0) {
            startActivity(new Intent(this, CMFromCameraActivity.class));
            // Finished at once, since the camera maker needs nothing back from here.
            finish();
        } else {
            Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.setType("video/*");
            startActivityForResult(picker, REQUEST_PICK_VIDEO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result still reaches finish below, so this screen never
        // stays open.
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, CMFromGalleryActivity.class);
            // The picked Uri passes on as the new intent's data.
            intent.setData(data.getData());
            startActivity(intent);
        }
        finish();
    }
}
