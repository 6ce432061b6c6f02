/*
 * Shows a dialog that the user cannot close. It has a looping frame animation, a white spinner, a
 * message and a progress bar that stays hidden at first. The views are kept in fields assigned in
 * onCreateDialog. Because of the null checks, showProgressBar and updateProgress do nothing until
 * the dialog has been built. Callers switch the bar to determinate mode with showProgressBar(max)
 * and then feed values through updateProgress.
 */
package com.cyrono.gommeme.loading;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.TintUtils;
import com.cyrono.gommeme.main.make.CMFromCameraActivity;
import com.cyrono.gommeme.main.make.CMFromGalleryActivity;
import com.cyrono.gommeme.record.EditorActivity;
import com.cyrono.gommeme.record.RecordingActivity;

public class ProgressDialog extends DialogFragment {

    private ImageView imageView;
    private TextView messageView;
    private ProgressBar progressBar;
	private ProgressBar spinner;

	public static ProgressDialog newInstance(int msgResId) {
		ProgressDialog frag = new ProgressDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("msgResId", msgResId);

		frag.setArguments(bundle);
		return frag;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		int msgResId = bundle.getInt("msgResId", 0);
		CharSequence msgStr = bundle.getCharSequence("msgStr");

		View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null, false);
		imageView = (ImageView) root.findViewById(R.id.img_loading);
		messageView = (TextView) root.findViewById(R.id.txt_message);
		spinner = (ProgressBar) root.findViewById(R.id.progress);
		progressBar = (ProgressBar)root.findViewById(R.id.progressing);

		// The image's background in the layout must be an AnimationDrawable, or this cast throws.
		// The animation starts as soon as the dialog is built.
		AnimationDrawable ani = (AnimationDrawable) imageView.getBackground();
		ani.start();
		// Hidden until showProgressBar is called.
		progressBar.setVisibility(View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme);
		if (msgResId != 0)
			messageView.setText(msgResId);

		if (!TextUtils.isEmpty(msgStr))
			messageView.setText(msgStr);

		builder.setView(root);

		setCancelable(false);

		TintUtils.tintProgressBar(spinner, Color.WHITE);

		Dialog dialog = builder.create();
		Window window = dialog.getWindow();
		// The window colour is applied to the created dialog's window rather than to the inflated
		// view.
		int color = ContextCompat.getColor(getContext(), R.color.Nero_100_272727);

		DisplayUtils.setWindowColor(window, color);
		return dialog;
	}

	public void showProgressBar(int max) {
		if (spinner != null && progressBar != null) {
			if (progressBar.getVisibility() != View.VISIBLE) {
				// Only the visibility change is posted to the view's queue, so it runs later on
				// the UI thread. Two quick calls can queue two posts, and both set the same state.
				spinner.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
			}

			// For example, showProgressBar(200) followed by updateProgress(50) fills a quarter of
			// the bar.
			progressBar.setMax(max);
			progressBar.setIndeterminate(false);
		}
	}

	public void updateProgress(int progress) {
		if (progressBar != null) {
			// No bounds are checked here. ProgressBar itself clamps the value into 0..max.
			progressBar.setProgress(progress);
		}
	}

	@Override
	public void onStart(){
		try {
			// Immersive flags are applied only inside these four activities, and before
			// super.onStart. Any exception is printed and startup continues.
			if(getContext() instanceof RecordingActivity || getContext() instanceof CMFromCameraActivity || getContext() instanceof CMFromGalleryActivity || getContext() instanceof EditorActivity){
				getDialog().getWindow().getDecorView().setSystemUiVisibility(DisplayUtils.getImmersiveFlags());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStart();
	}


    @Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
