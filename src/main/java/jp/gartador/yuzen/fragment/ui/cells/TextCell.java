/*
 * Builds one row of the settings-style lists in code. The row holds a weighted title, a value or
 * badge view and a mark view, and a 1 px divider sits under it. The many setup, bind and setupXxx
 * entry points all go through setText, which sets the title, clears the value and shows or hides
 * the divider. They then add a value with showValue or a mark with showMark. Where a method takes
 * a last flag, last forces the divider on. A row reused for different data is reset through
 * setText each time, but the badge colours and the mark are not reset there. The drawable helpers
 * at the end tint a resource for use as a background.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A row of the settings-style lists: a title, an optional value or badge, an optional arrow or
 * check mark, and a divider line under the row. The row kinds (header, section, arrow, value,
 * check, blank) are the subclasses.
 */
public class TextCell extends LinearLayout {
	protected final TextView textView;
	protected final TextView valueView;
	protected final TextView markView;
	protected final View divider;
	private boolean checked;

	public TextCell(Context context) {
		super(context);
		// The layout is vertical, with the content row on top and the divider below it.
		setOrientation(VERTICAL);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// At density 3, the 16 dp side padding is 48 px and the 12 dp vertical padding is 36 px.
		int pad = dp(16);
		row.setPadding(pad, dp(12), pad, dp(12));
		textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setTextColor(Color.BLACK);
		// The title has width 0 and weight 1, so it takes the spare width and pushes the value and
		// the mark to the right edge.
		row.addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		valueView = new TextView(context);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		valueView.setTextColor(Color.DKGRAY);
		// The value stays hidden until showValue is given a non-empty string.
		valueView.setVisibility(GONE);
		row.addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		markView = new TextView(context);
		markView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		markView.setTextColor(Color.GRAY);
		markView.setPadding(dp(8), 0, 0, 0);
		markView.setVisibility(GONE);
		row.addView(markView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		divider = new View(context);
		divider.setBackgroundColor(Color.parseColor("#DDDDDD"));
		// The divider is 1 px high at any density, because this height is not converted from dp.
		addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}

	/**
	 * Converts dp to pixels and rounds, so 12 dp at density 1.5 is 18 px.
	 */
	int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	public String getTitle() {
		return textView.getText().toString();
	}

	/** The value or badge text shown at the end of the row. */
	public String getValue() {
		return valueView.getText().toString();
	}

	private void showValue(String value) {
		valueView.setText(value);
		// A null or empty value removes the view from the layout, so no empty badge takes space.
		valueView.setVisibility(value == null || value.isEmpty() ? GONE : VISIBLE);
	}

	private void showMark(String mark) {
		markView.setText(mark);
		// Only null hides the mark. An empty string keeps the view visible, along with its 8 dp
		// left padding.
		markView.setVisibility(mark == null ? GONE : VISIBLE);
	}

	/** The title and divider; a value or badge of the row's earlier use is cleared. */
	public void setText(String text, boolean divider) {
		textView.setText(text);
		showValue(null);
		// INVISIBLE keeps the 1 px line's space, so rows are the same height whether or not the
		// divider shows.
		this.divider.setVisibility(divider ? VISIBLE : INVISIBLE);
	}

	public void setup(String text, boolean divider) {
		setText(text, divider);
	}

	public void setup(String text, String value, boolean divider) {
		setText(text, divider);
		showValue(value);
	}

	/** A check row: the title, its state and the divider; last marks the end of a section. */
	public void setup(String text, boolean checked, boolean divider, boolean last) {
		// A section's last row always keeps its divider, whatever the divider argument is.
		setText(text, divider || last);
		setChecked(checked);
	}

	/**
	 * Here too last forces the divider on, and the value is shown only if it is non-empty.
	 */
	public void setupValue(String text, String value, boolean divider, boolean last) {
		setup(text, value, divider || last);
	}

	public void bind(String text, String value, boolean divider) {
		setup(text, value, divider);
	}

	public void bind(String text, boolean divider) {
		setText(text, divider);
	}

	public void setupArrow(String text, boolean divider) {
		setText(text, divider);
		// The arrow mark stays set until setChecked or another showMark call replaces it; setText
		// does not clear it.
		showMark("›");
	}

	public void setTextWithArrow(String text, boolean divider, boolean last) {
		setupArrow(text, divider || last);
	}

	public void setupOption(String text, boolean divider, boolean last) {
		setupArrow(text, divider || last);
	}

	/** An arrow row with a coloured badge (e.g. "not registered") beside the title. */
	public void setupBirthday(String text, String badge, int badgeColor, int badgeTextColor, boolean divider, boolean last) {
		setupArrow(text, divider || last);
		showValue(badge);
		// Other setup methods do not reset these colours, so they stay on valueView if the row is
		// later set up as a plain value row.
		valueView.setBackgroundColor(badgeColor);
		valueView.setTextColor(badgeTextColor);
	}

	public void setTextColor(String hex) {
		textView.setTextColor(Color.parseColor(hex));
	}

	public void setDividerColor(String hex) {
		divider.setBackgroundColor(Color.parseColor(hex));
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// Unchecked shows an empty mark and not a hidden one, so check rows keep the same width in
		// both states.
		showMark(checked ? "✓" : "");
	}

	/** The given drawable tinted with the colour, for a section divider background. */
	public Drawable getDividerBackground(Context context, int drawableId, int color) {
		// ContextCompat.getDrawable may return null, and in that case the caller gets null.
		Drawable drawable = ContextCompat.getDrawable(context, drawableId);
		if (drawable == null) return null;
		// mutate gives this drawable its own state, so the tint does not reach other drawables
		// loaded from the same resource.
		drawable = drawable.mutate();
		drawable.setTint(color);
		return drawable;
	}

	public Drawable createBackground(Context context, int drawableId, int color) {
		return getDividerBackground(context, drawableId, color);
	}
}
