/*
 * Gives the activities that extend it translucent status and navigation bars, then tints the
 * status bar with the primary colour, as long as their onCreate calls through to this one.
 */
package com.cyrono.gommeme.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // Passing the flag as both value and mask turns that one flag on and leaves the window's
        // other flags as they were.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        DisplayUtils.setStatusBarColor(window, android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
    }
}
