/*
 * Shows each maintenance record as one row of three equal text columns. records is held by
 * reference, so the caller notifies the adapter after changing that list.
 */
package app.mybike;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the garage's maintenance list: the item, when it was done and when it is
 * due next.
 */
public class MaintenanceListAdapter extends RecyclerView.Adapter<MaintenanceListAdapter.Row> {
	final List<MaintenanceStatus.MaintenanceRecord> records;

	public MaintenanceListAdapter(List<MaintenanceStatus.MaintenanceRecord> records) {
		this.records = records;
	}

	static class Row extends RecyclerView.ViewHolder {
		final TextView name, execDate, scheduleDate;

		Row(LinearLayout view) {
			super(view);
			// Children are read by index, so this order must match the three TextViews added in
			// onCreateViewHolder: name, done date, due date.
			name = (TextView) view.getChildAt(0);
			execDate = (TextView) view.getChildAt(1);
			scheduleDate = (TextView) view.getChildAt(2);
		}
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each row is built in code with no layout file, and every row gets the same dark grey
		// text.
		LinearLayout row = new LinearLayout(parent.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < 3; i++) {
			TextView text = new TextView(parent.getContext());
			text.setTextColor(Color.rgb(57, 57, 57));
			// Width 0 with weight 1 splits the row into three equal columns, whatever the lengths
			// of the texts.
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		return new Row(row);
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		MaintenanceStatus.MaintenanceRecord record = records.get(position);
		row.name.setText(record.getName());
		row.execDate.setText(record.getExecDate());
		row.scheduleDate.setText(record.getScheduleDate());
	}

	@Override
	public int getItemCount() {
		return records.size();
	}
}
