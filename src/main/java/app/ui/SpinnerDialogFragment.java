/*
 * Lists the spinner's adapter items as single-choice rows, with the current selection checked.
 * setSpinner must be called before the dialog is created, because onCreateDialog reads the spinner
 * without a null check.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

/**
 * The list of a SettingsSpinner's choices, shown in place of the built-in dropdown.
 * 選んだ行をスピナーに反映して閉じる
 */
public class SpinnerDialogFragment extends DialogFragment {

	private String title;
	private SettingsSpinner spinner;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSpinner(SettingsSpinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A title given through setTitle wins over the "title" argument.
		if (title == null && getArguments() != null) {
			title = getArguments().getString("title");
		}
		SpinnerAdapter adapter = spinner.getAdapter();
		CharSequence[] items = new CharSequence[adapter == null ? 0 : adapter.getCount()];
		for (int i = 0; i < items.length; i++) {
			// Each row shows the item's String.valueOf text, and a null adapter gives an empty
			// list.
			items[i] = String.valueOf(adapter.getItem(i));
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setSingleChoiceItems(items, spinner.getSelectedItemPosition(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						spinner.setSelection(which);
						dismiss();
					}
				})
				.create();
	}
}
