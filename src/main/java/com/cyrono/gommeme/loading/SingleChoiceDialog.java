/*
 * Shows a titled list built from a string array held in the arguments. It has two modes. The plain
 * mode uses text rows. The single-choice mode uses radio rows with one preselected index, drawn by
 * ChoiceAdapter. Each tap on a row goes to the listener set through setOnClickListener, or simply
 * dismisses the dialog when there is none. onStart fixes the window width at 289 dp, converted by
 * DisplayUtils.
 */
package com.cyrono.gommeme.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;

public class SingleChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private DialogInterface.OnClickListener clickListener;




    /**
     * The row layout depends on singleChoice. A row is checked only when its text1 view is a
     * RadioButton and its position equals selectedIndex, so the check mark follows this field
     * rather than the list's own state.
     */
    protected class ChoiceAdapter extends ArrayAdapter<String> {

	    /**
	     * Defaults to 0, so the first row is checked until setSelectedIndex is called.
	     */
	    private int selectedIndex;


	    public ChoiceAdapter(Context context, String[] objects, boolean singleChoice) {
		    super(context, singleChoice ? R.layout.listitem_single_choice : R.layout.listitem_single_text, android.R.id.text1, objects);
	    }

	    void setSelectedIndex(int selectedIndex) {
	        this.selectedIndex = selectedIndex;
        }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		    View view = super.getView(position, convertView, parent);
		    View checkable = view.findViewById(android.R.id.text1);
		    if (checkable instanceof RadioButton) {
			    RadioButton radioButton = (RadioButton) checkable;
			    radioButton.setButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.single_choice_state_list));
			    radioButton.setChecked(position == selectedIndex);
		    }

		    return view;
	    }
    }




	/**
	 * Stores no selectedIndex and no singleChoice flag, so onCreateDialog reads 0 and false and
	 * builds plain text rows with 0 as the checked item.
	 */
	public static SingleChoiceDialog newInstance(int titleStrResId, String[] items) {
		SingleChoiceDialog frag = new SingleChoiceDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("titleResId", titleStrResId);
		bundle.putStringArray("array", items);

		frag.setArguments(bundle);

		return frag;
	}


	public static SingleChoiceDialog newSingleChoiceInstance(int titleStrResId, String[] items, int selectedIndex) {
        SingleChoiceDialog frag = new SingleChoiceDialog();

        Bundle bundle = new Bundle();
	    bundle.putBoolean("singleChoice", true);
        bundle.putInt("titleResId", titleStrResId);
        bundle.putStringArray("array", items);
	    bundle.putInt("selectedIndex", selectedIndex);

        frag.setArguments(bundle);

        return frag;
	}


	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		clickListener = listener;
	}




	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Neither factory stores a title string. A nonzero titleResId replaces any title set
			// here, because it is applied second.
			String title = bundle.getString("title");
			int titleResId = bundle.getInt("titleResId", 0);
			String[] items = bundle.getStringArray("array");
            int selectedIndex = bundle.getInt("selectedIndex");
			boolean singleChoice = bundle.getBoolean("singleChoice", false);

			if (!TextUtils.isEmpty(title))
				builder.setTitle(title);

			if (titleResId != 0)
				builder.setTitle(titleResId);

			// A null or empty array builds a dialog with no list at all.
			if (items != null && items.length > 0) {
                if (singleChoice) {
                    ChoiceAdapter itemsAdapter = createAdapter(getContext(), items, true);
                    itemsAdapter.setSelectedIndex(selectedIndex);
                    builder.setSingleChoiceItems(itemsAdapter, selectedIndex, this);
                }else
					builder.setSingleChoiceItems(createAdapter(getContext(), items, false), selectedIndex, this);
            }
		}

		return builder.create();
	}

	@Override
	public void onStart(){
		// Runs after super.onStart so that the dialog window exists before it is resized.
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


    /**
     * Protected so that a subclass can supply its own rows. It must still return a ChoiceAdapter.
     */
    protected ChoiceAdapter createAdapter(Context context, String[] items, boolean singleChoice) {
        return new ChoiceAdapter(context, items, singleChoice);
    }


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which value is the tapped row position. Single-choice rows do not close the dialog
		// by themselves, so with a listener set, closing it is left to the listener.
		if (clickListener != null)
			clickListener.onClick(dialog, which);
		else
			dialog.dismiss();
	}
}
