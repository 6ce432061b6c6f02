/*
 * Shows a dialog with a white spinner and a white message on a dark background, which the user
 * cannot close. The message comes from the resource id given to newInstance, or from text under
 * msgStr when the arguments hold it, and the text wins if both are present. The dialog is meant to
 * be closed from code.
 */
package com.cyrono.gommeme.loading;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.TintUtils;

public class LoadingDialog extends DialogFragment {


    private TextView messageView;



	public static LoadingDialog newInstance(int messageResId) {
		LoadingDialog frag = new LoadingDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("msgResId", messageResId);

		frag.setArguments(bundle);
		return frag;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored with a recreated screen, the dialog has lost the task that would close it.
		if (savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// A 0 id leaves the message view with whatever text its layout sets.
		int msgResId = bundle.getInt("msgResId", 0);
        CharSequence message = bundle.getCharSequence("msgStr");

		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading, null, false);
		view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Eclipse_100_383838));
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
		TintUtils.tintProgressBar(progressBar, Color.WHITE);

		messageView = (TextView) view.findViewById(R.id.messageView);
		messageView.setTextColor(Color.WHITE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (msgResId != 0)
			messageView.setText(msgResId);

		if (!TextUtils.isEmpty(message))
			messageView.setText(message);

		builder.setView(view);

		// Set on the fragment so that the back key and outside touches never close the dialog.
		setCancelable(false);
		return builder.create();
	}
}
