/*
 * Shows one toast at a time. The toast field keeps the most recent one, and each show method
 * cancels it first, so a new message replaces the old one instead of waiting in the queue. It can
 * show a plain text toast or a centered toast with a custom TextView.
 */
package com.cyrono.gommeme.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {

    private Toast toast;

    public void showToast(Context context, String message) {
        // Cancelling here is what stops repeated calls from stacking toasts one after another.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setText(message);
        toast.show();
    }

    public void showToastById(Context context, int stringId) {
        // Looks the string resource up, then goes through showToast.
        showToast(context, context.getString(stringId));
    }

    public void showLargeNumberToast(Context context, int number) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        // A Toast built with its constructor has no view of its own, so setView must be called
        // before show. Its duration is left at the default.
        toast = new Toast(context);

        TextView textView = new TextView(context);
        textView.setText(String.valueOf(number));
        textView.setTextColor(Color.WHITE);
        textView.setAlpha(0.8f);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The 100sp size fills much of the screen with the number, for example a countdown digit.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(textView);
        toast.show();
    }

    public void showStyledToast(Context context, String message) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        toast = new Toast(context);

        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setAlpha(0.8f);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A black shadow with radius 2.4 and no offset outlines the white text.
        textView.setShadowLayer(2.4f, 0, 0, Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(textView);
        toast.show();
    }

    public void cancelToast() {
        // Clears the field after cancelling, so a second call does nothing.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
