/*
 * Asks the user to pick a video source with two buttons in a custom layout. btn_make_self reports
 * 0 to the listener and btn_make_gallery reports 1, and either tap then dismisses the dialog.
 * onStart fixes the window width at 289 dp.
 */
package com.cyrono.gommeme.loading;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;

public class SourceChoiceDialog extends DialogFragment implements View.OnClickListener {


	public interface SourceListener {
		void onSourceSelected(int which);
	}



	/**
	 * Not kept in the arguments, so after recreation a tap only dismisses the dialog until
	 * setListener is called again.
	 */
	private SourceListener listener;

	public static SourceChoiceDialog newInstance() {
		return new SourceChoiceDialog();
	}

	public void setListener(SourceListener l) {
		listener = l;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_make_chromakey, null, false);
		root.findViewById(R.id.make_root).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Eclipse_100_383838));
		root.findViewById(R.id.make_divider).setAlpha(0.15f);
		root.findViewById(R.id.btn_make_self).setOnClickListener(this);
		root.findViewById(R.id.btn_make_gallery).setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),  R.style.AppTheme_Dialog);
		builder.setView(root);

		Dialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onStart(){
		super.onStart();
		if (getDialog() == null){
			return;
		}

		int width = DisplayUtils.dpToPx(getContext(), 289.0f);

		if(getDialog().getWindow() != null) {
			getDialog().getWindow().setLayout(width,
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Any other clicked id reports nothing but still falls through to the dismissal below.
		if (id == R.id.btn_make_self) {
			if (listener != null) {
				listener.onSourceSelected(0);
			}
		} else if (id == R.id.btn_make_gallery) {
			if (listener != null) {
				listener.onSourceSelected(1);
			}
		}

		// Allows state loss, so dismissing still works after the host activity has saved its
		// state.
		dismissAllowingStateLoss();
	}
}
