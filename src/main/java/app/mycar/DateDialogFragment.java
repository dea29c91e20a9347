/*
 * Opens a picker at the date parsed from the arguments, or at today, and writes the picked date
 * back as yyyy/MM/dd text. After storing it, the picker finds every maintenance history fragment
 * in the activity's fragment manager and has it redraw the date under that key.
 */
package app.mycar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.AppPreferences;
import jp.gartador.yuzen.RootActivityImpl;

/**
 * Date picker of the maintenance history. Arguments: KEY_VALUE, the preference key of
 * the date, and MAINTENANCE_DAY, the date shown so far (yyyy/MM/dd). The picked date is stored
 * under the key and the history screen re-reads that row.
 */
public class DateDialogFragment extends DialogFragment {
	static final String DATE_FORMAT = "yyyy/MM/dd";
	RootActivityImpl activity;

	public static DateDialogFragment newInstance(RootActivityImpl activity) {
		DateDialogFragment fragment = new DateDialogFragment();
		fragment.activity = activity;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment recreated by the system does not get the field that newInstance set, so the
		// hosting activity is used instead.
		if (activity == null) activity = (RootActivityImpl) getActivity();
		// Without arguments, both values are empty and the picker opens at today.
		final String key = getArguments() == null ? "" : getArguments().getString("KEY_VALUE", "");
		String shown = getArguments() == null ? "" : getArguments().getString("MAINTENANCE_DAY", "");
		Calendar calendar = Calendar.getInstance();
		try {
			if (!shown.isEmpty()) calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.JAPAN).parse(shown));
		} catch (java.text.ParseException e) {
			// a date in another form starts the picker at today
		}
		// Calendar and DatePickerDialog both count months from 0, so the month passes through
		// unchanged in both directions.
		return new DatePickerDialog(activity, (view, year, month, day) -> onDatePicked(key, year, month, day),
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	void onDatePicked(String key, int year, int month, int day) {
		Calendar picked = Calendar.getInstance();
		// set keeps the current time of day, and only the date part reaches the stored text.
		picked.set(year, month, day);
		Date date = picked.getTime();
		AppPreferences.getInstance(activity).storeRawStringNow(key, new SimpleDateFormat(DATE_FORMAT, Locale.JAPAN).format(date));
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyCarMaintenanceHistoryFragment) ((MyCarMaintenanceHistoryFragment) f).refreshDateText(key);
		}
	}
}
