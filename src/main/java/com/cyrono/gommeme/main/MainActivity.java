/*
 * Runs the home screen in a fixed order: check permissions, build the screen, then copy templates
 * off the main thread. Without the permissions, it starts the permission guide and closes itself.
 * Otherwise it wires the four controls to their screens and may show the step guide, which reads
 * where those same controls sit. Then it starts an AsyncTask. The task shows a loading dialog on
 * the main thread, copies any missing asset templates on a worker thread, and dismisses the dialog
 * back on the main thread. The task and the activity share the loadingDialog field.
 */
package com.cyrono.gommeme.main;

import a.a.a.h;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.loading.LoadingDialog;
import com.cyrono.gommeme.main.guide.dialog.GuideDialogFragment;
import com.cyrono.gommeme.main.make.MakeChromaKeyActivity;
import com.cyrono.gommeme.main.mix.MixChromaKeyActivity;
import com.cyrono.gommeme.main.projects.MyProjectsActivity;
import com.cyrono.gommeme.main.settings.SettingsActivity;
import com.cyrono.gommeme.permission.PermissionGuideActivity;
import com.cyrono.gommeme.permission.PermissionHelper;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Home screen. It sends the four entry controls to their screens and, each time the activity is
 * created with the permissions granted, copies the bundled templates into the chroma-key
 * directory. Without them it hands over to the permission guide first.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned in onPreExecute and dismissed in finishCopy, both on the main thread; it refers to
     * the dialog of the latest copy task.
     */
    private LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning straight after finish() keeps setContentView, the click wiring and the
        // template copy from running at all.
        if (!PermissionHelper.hasPermissions(this, AppConstants.PERMISSIONS)) {
            startActivity(new Intent(this, PermissionGuideActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        // Must come after setContentView, since every findViewById in initViews and showTutorial
        // looks in the inflated layout.
        initViews();

        copyDefaultTemplates();
    }

    private void initViews() {
        findViewById(R.id.btn_album).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        findViewById(R.id.card_make_chromakey).setOnClickListener(this);
        findViewById(R.id.card_manipulation_chromakey).setOnClickListener(this);

        ViewCompat.setElevation(findViewById(R.id.card_make_chromakey), DisplayUtils.dpToPx(this, 3.0F));
        ViewCompat.setElevation(findViewById(R.id.card_manipulation_chromakey), DisplayUtils.dpToPx(this, 3.0F));

        // Called only after the listeners and elevations are set; the guide pages later measure
        // these same views on screen.
        showTutorial();
    }

    private void showTutorial() {
        // GuideDialogFragment.onDestroy clears this flag, so the guide comes back on each creation
        // until one has been destroyed.
        if (AppPrefs.shouldShowMainGuide(getApplicationContext())) {
            GuideDialogFragment dialogFragment = new GuideDialogFragment();
            // The order of addStep calls sets each page's index, and GuideStepFragment lays out by
            // index: 0 and 1 are the cards, and 2 (the album button) gets the arrow and the other
            // hole style.
            dialogFragment.addStep(findViewById(R.id.card_make_chromakey), getString(R.string.tutorial_main_step1));
            dialogFragment.addStep(findViewById(R.id.card_manipulation_chromakey), getString(R.string.tutorial_main_step2));
            dialogFragment.addStep(findViewById(R.id.btn_album), getString(R.string.tutorial_main_step3));
            dialogFragment.show(getSupportFragmentManager(), null);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void copyDefaultTemplates() {
        // AsyncTask runs onPreExecute, then doInBackground on a worker thread, then onPostExecute
        // back on the main thread; the anonymous task refers to this activity for the whole run.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                return copyTemplates(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishCopy(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.newInstance(R.string.loading_chromakey);
                loadingDialog.show(getSupportFragmentManager(), null);
            }

            protected Void copyTemplates(Void... voids) {
                try {
                    // If this call throws, the outer catch skips the listing and all copying, and
                    // the task still ends with the dialog being dismissed.
                    h.a(getApplicationContext()).a();
                    // A null or empty list skips both the copy loop and the boom.mp4 removal
                    // below.
                    String[] templateList = getAssets().list("template");
                    Logger.logVerbose("MainActivity", "templateList:" + Arrays.toString(templateList));

                    File chromakeyDir = new File(AppConstants.chromaKeyDir);

                    // The mkdirs result is only logged; if it fails, each FileOutputStream in
                    // copyStream fails and that error is swallowed there.
                    if (!chromakeyDir.exists()) {
                        boolean res = chromakeyDir.mkdirs();
                        Logger.logVerbose("MainActivity", "checkDefaultDir chromakeyDir:" + res);
                    }

                    if (templateList != null && templateList.length > 0) {

                        for (String toCopy : templateList) {
                            File target = new File(AppConstants.chromaKeyDir, toCopy);
                            // Files already present are never overwritten, so only missing names
                            // are copied; a partial file deleted by copyStream gets copied again
                            // on a later start.
                            if (!target.exists()) {
                                // A per-file try lets one failed template, for example an open()
                                // that throws, leave the others to be copied.
                                try {
                                    Logger.logVerbose("MainActivity", "COPY:" + toCopy);
                                    copyStream(getAssets().open("template/" + toCopy), target);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Runs on every pass with a non-empty asset list, after the loop, so a
                        // boom.mp4 is gone afterwards whether it was just copied or was already
                        // there.
                        File toDeleteBoom = new File(AppConstants.chromaKeyDir, "boom.mp4");
                        if (toDeleteBoom.exists()) {
                            toDeleteBoom.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result is ignored; finishCopy receives this null.
                return null;
            }

            protected void finishCopy(Void aVoid) {
                super.onPostExecute(aVoid);
                // A screen recreated meanwhile has let this dialog go and runs a copy of its own.
                if (!isDestroyed()) {
                    // dismissAllowingStateLoss avoids the IllegalStateException that dismiss
                    // throws once the activity's state has been saved.
                    loadingDialog.dismissAllowingStateLoss();
                }
                Logger.logVerbose("MainActivity", "copyDefaultChromaKeyList end");
            }

        }.execute();
    }



    /**
     * Copies input into dst in 1 KB chunks, replacing dst's contents. An IOException is logged and
     * swallowed, so the caller gets no failure signal; the streams are closed and a partial dst is
     * deleted, so the next start copies it again.
     */
    private void copyStream(InputStream input, File dst) {
        OutputStream output = null;

        try {
            // Closing this wrapper also closes the asset stream it wraps.
            input = new BufferedInputStream(input);
            output = new FileOutputStream(dst);

            // transfer bytes from the inputfile to the outputfile
            byte buffer[] = new byte[1024];
            int length;
            // read returns -1 only at end of stream; a 0-byte read writes nothing and the loop
            // goes on.
            while ((length = input.read(buffer, 0, buffer.length)) >= 0) {
                output.write(buffer, 0, length);
            }


            // Close the streams
            output.flush();
            output.close();
            input.close();

        } catch (IOException e) {
            e.printStackTrace();
            try {
                // input is never null here, but output stays null when the FileOutputStream
                // constructor itself threw.
                input.close();
                if (output != null) {
                    output.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            // The partial file is removed so the exists() check in copyTemplates does not treat it
            // as a finished copy.
            dst.delete();
        }

    }




    @Override
    public void onClick(View view) {
        // Views with any other id fall through and do nothing.
        switch (view.getId()) {
            case R.id.card_make_chromakey:
                startActivity(new Intent(this, MakeChromaKeyActivity.class));
                break;
            case R.id.card_manipulation_chromakey:
                startActivity(new Intent(this, MixChromaKeyActivity.class));
                break;
            case R.id.btn_album:
                startActivity(new Intent(this, MyProjectsActivity.class));
                break;
            case R.id.btn_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

}
