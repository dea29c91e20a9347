/*
 * A Spinner that shows its choices in a SpinnerDialogFragment instead of a dropdown. The title
 * defaults to the settings menu string and can be changed, along with cancelability, before a
 * click. Every setSelection call is also reported to an extra listener, even when the position
 * does not change. The context must be a FragmentActivity for the dialog to open.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.yuzen.R;

/**
 * Settings専用スピナー
 * 
 */
public class SettingsSpinner extends Spinner {
	private Context context;
    OnItemSelectedListener itemSelectedListener;

    SpinnerDialogFragment fragment;
    private String title = null;
    private boolean cancelable = true;

	public SettingsSpinner(Context c) {
		super(c);

		context = c;
        title = context.getString(R.string.menu_settings);
	}

	public void release() {
		context = null;
        if (fragment != null) {
            fragment = null;
        }
        itemSelectedListener = null;
	}

	/**
	 * Each click creates and shows a new dialog fragment, passing the title both in its arguments
	 * and through the setter, and returns true to report the click as handled.
	 */
	@Override
	public boolean performClick() {
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		fragment = new SpinnerDialogFragment();
		fragment.setArguments(bundle);
		fragment.setTitle(title);
		fragment.setSpinner(this);
		fragment.setCancelable(cancelable);
		fragment.show(((FragmentActivity)context).getSupportFragmentManager(), "spinner");
		
		return true;
	}

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
    	this.itemSelectedListener = listener;
    }

    /**
     * The extra listener runs after the superclass selection, receiving null parent and view and
     * an id of 0.
     */
    @Override
    public void setSelection(int position) {
    	super.setSelection(position);
    	if (this.itemSelectedListener != null) {
    		this.itemSelectedListener.onItemSelected(null, null, position, 0);
    	}
    }

    public void set_cancelable(boolean flag) {
    	this.cancelable = flag;
    }

    public void set_title(String t) {
    	this.title = t;
    }

}
