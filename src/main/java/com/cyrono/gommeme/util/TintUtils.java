/*
 * Tints a SeekBar's thumb and progress, or a ProgressBar's spinner and progress, with one solid
 * color. From Lollipop on it uses the view's tint-list setters. On older releases it wraps the
 * drawables with DrawableCompat and tints those instead.
 */
package com.cyrono.gommeme.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public class TintUtils {

    public static void tintSeekBar(SeekBar seekBar, int color) {
        // ColorStateList.valueOf gives the same color in every state, so pressed and disabled
        // states are not tinted differently.
        ColorStateList stateList = ColorStateList.valueOf(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setThumbTintList(stateList);
            seekBar.setProgressTintList(stateList);
        } else {
            // The wrapped drawable has to be set back on the view, or the view keeps drawing the
            // original, untinted one.
            Drawable progress = DrawableCompat.wrap(seekBar.getProgressDrawable());
            seekBar.setProgressDrawable(progress);
            DrawableCompat.setTintList(progress, stateList);

            Drawable thumbDrawable = DrawableCompat.wrap(seekBar.getThumb());
            DrawableCompat.setTintList(thumbDrawable, stateList);
            // The thumb is tinted before it is set on the view, while the progress drawable is set
            // first and tinted afterwards. Both orders tint the drawable the view ends up using.
            seekBar.setThumb(thumbDrawable);
        }
    }

    /**
     * Below Lollipop, both drawables are wrapped and set back on the view, and the tint list is
     * applied to both.
     */
    public static void tintProgressBar(ProgressBar progressBar, int color) {
        // A single color list is used for both the indeterminate and the determinate drawable.
        ColorStateList spinnerStateList = ColorStateList.valueOf(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(spinnerStateList);
            progressBar.setProgressTintList(spinnerStateList);
        } else {
            Drawable indeterminate = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            progressBar.setIndeterminateDrawable(indeterminate);
            DrawableCompat.setTintList(indeterminate, spinnerStateList);
            Drawable progress = DrawableCompat.wrap(progressBar.getProgressDrawable());
            progressBar.setProgressDrawable(progress);
            DrawableCompat.setTintList(progress, spinnerStateList);
        }
    }
}
