/*
 * Shows an alert with an optional title, a message and up to two buttons. Everything is described
 * by an arguments bundle that the static factories fill, so the setup survives fragment
 * recreation. onCreateDialog reads that bundle back and leaves out any part whose value is 0 or
 * empty. The fragment registers itself as the handler for both buttons and passes each click to
 * the listener given through setClickListener. Cancel events are passed to cancelListener when it
 * is set.
 */
package com.cyrono.gommeme.loading;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.main.make.CMFromCameraActivity;
import com.cyrono.gommeme.main.make.CMFromGalleryActivity;
import com.cyrono.gommeme.record.EditorActivity;
import com.cyrono.gommeme.record.RecordingActivity;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener{
	
	/**
	 * A plain field, not part of the arguments. A fragment recreated by the system has no listener
	 * until setClickListener is called again, and clicks then reach no one.
	 */
	private DialogInterface.OnClickListener clickListener;
	private DialogInterface.OnCancelListener cancelListener;



	/**
	 * Uses a message resource and is always cancelable.
	 */
	public static ConfirmDialog newInstance(int titleResId, int messageResId, int positiveButtonResId, int negativeButtonResId) {
		return newInstanceWithOptions(titleResId, messageResId, positiveButtonResId, negativeButtonResId, true);
	}


	/**
	 * Stores the message as text under msgStr and stores no msgResId, which is then read back as
	 * 0.
	 */
	public static ConfirmDialog newInstanceWithText(int titleResId, CharSequence msgText, int positiveButtonResId, int negativeButtonResId, boolean cancellable) {
		ConfirmDialog frag = new ConfirmDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("titleResId", titleResId);
        bundle.putCharSequence("msgStr", msgText);
		bundle.putInt("positiveButtonResId", positiveButtonResId);
		bundle.putInt("negativeButtonResId", negativeButtonResId);
		bundle.putBoolean("cancelable", cancellable);

		frag.setArguments(bundle);

		return frag;
	}


    public static ConfirmDialog newInstanceWithOptions(int titleResId, int messageResId, int positiveButtonResId, int negativeButtonResId, boolean cancellable) {
        ConfirmDialog frag = new ConfirmDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("titleResId", titleResId);
        bundle.putInt("msgResId", messageResId);
        bundle.putInt("positiveButtonResId", positiveButtonResId);
        bundle.putInt("negativeButtonResId", negativeButtonResId);
        bundle.putBoolean("cancelable", cancellable);

        frag.setArguments(bundle);

        return frag;
    }


	public void setClickListener(DialogInterface.OnClickListener listener) {
		clickListener = listener;
	}




	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// Missing keys read as 0, except cancelable, which defaults to true.
		int titleResId = bundle.getInt("titleResId", 0);
		int msgResId = bundle.getInt("msgResId", 0);
        CharSequence msgStr = bundle.getCharSequence("msgStr");
		int positiveButtonResId = bundle.getInt("positiveButtonResId", 0);
		int negativeButtonResId = bundle.getInt("negativeButtonResId", 0);
		boolean cancellable = bundle.getBoolean("cancelable", true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

		if (titleResId != 0)
			builder.setTitle(titleResId);

        if (msgResId != 0) {
            builder.setMessage(msgResId);
        }

        // If a bundle held both a message id and text, the text would win, because it is set
        // second.
        if (!TextUtils.isEmpty(msgStr)){
            builder.setMessage(msgStr);
        }

		// A 0 id leaves that button out. For example, newInstance(t, m, ok, 0) shows only a
		// positive button.
		if (positiveButtonResId != 0)
			builder.setPositiveButton(positiveButtonResId, this);

		if (negativeButtonResId != 0)
			builder.setNegativeButton(negativeButtonResId, this);

		builder.setCancelable(cancellable);
		// The fragment's own flag is the one the dialog keeps once it is shown.
		setCancelable(cancellable);

		return builder.create();
	}


	@Override
	public void onStart(){
		try {
			// Immersive flags are applied only inside these four activities, and before super.onStart().
			// Any exception, including a missing window, is printed and the call still reaches
			// super.onStart().
			if(getContext() instanceof RecordingActivity || getContext() instanceof CMFromCameraActivity || getContext() instanceof CMFromGalleryActivity || getContext() instanceof EditorActivity){
				getDialog().getWindow().getDecorView().setSystemUiVisibility(DisplayUtils.getImmersiveFlags());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStart();
	}


    @Override
	public void onClick(DialogInterface dialog, int which) {
		// The which value is the AlertDialog button constant and is passed on unchanged.
		if (clickListener != null)
			clickListener.onClick(dialog, which);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The fragment's own cancel handling runs before the listener is told.
		super.onCancel(dialog);
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}
}
