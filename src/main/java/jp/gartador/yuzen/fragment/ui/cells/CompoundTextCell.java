/*
 * Builds a horizontal row from two TextViews: a square mark that is drawn as a box or a circle,
 * and a label that fills the rest of the width. All state lives in the checked flag and three
 * colours. Every setter that changes one of them calls refresh, which rebuilds the mark's
 * background and symbol from that state. The colour setters parse hex strings, and the other entry
 * points for colours lead into the two-argument setColors. The round flag is fixed at
 * construction, and the two subclasses choose it.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A check mark (box or circle) with a text beside it, placed in layouts. The mark is drawn in the
 * unchecked or checked colour; the tick colour is that of the mark's symbol.
 */
public class CompoundTextCell extends LinearLayout {
	private final TextView mark;
	private final TextView text;
	private final boolean round;
	private boolean checked;
	private int uncheckedColor = Color.GRAY;
	private int checkedColor = Color.BLUE;
	private int tickColor = Color.WHITE;

	public CompoundTextCell(Context context, AttributeSet attrs, boolean round) {
		super(context, attrs);
		this.round = round;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		// The mark is 22 dp square, rounded to pixels; at density 2 that is 44 px, and the label
		// is then padded 22 px from the mark.
		int size = Math.round(22 * getResources().getDisplayMetrics().density);
		mark = new TextView(context);
		mark.setGravity(Gravity.CENTER);
		addView(mark, new LayoutParams(size, size));
		text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		text.setTextColor(Color.BLACK);
		text.setSingleLine(true);
		text.setPadding(size / 2, 0, 0, 0);
		// A width of 0 with weight 1 lets the label take whatever width the mark leaves.
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		// The mark is drawn once here, unchecked, so it has its outline before any setter runs.
		refresh();
	}

	/**
	 * A new drawable is made on every call. Unchecked, the mark has a white fill and a 2 px
	 * outline in the unchecked colour. Checked, both the fill and the outline take the checked
	 * colour.
	 */
	private void refresh() {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
		shape.setColor(checked ? checkedColor : Color.WHITE);
		shape.setStroke(2, checked ? checkedColor : uncheckedColor);
		mark.setBackground(shape);
		mark.setTextColor(tickColor);
		// A checked circle shows a dot, a checked box shows a tick, and an unchecked mark shows no
		// text.
		mark.setText(checked ? (round ? "●" : "✓") : "");
	}

	/** The text view beside the mark. */
	public TextView getText() {
		return text;
	}

	public void setText(String value) {
		text.setText(value);
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and in that
	 * case the stored colours may be only partly updated.
	 */
	public void setColors(String uncheckedHex, String checkedHex) {
		uncheckedColor = Color.parseColor(uncheckedHex);
		checkedColor = Color.parseColor(checkedHex);
		refresh();
	}

	public void setColors(String uncheckedHex, String checkedHex, String tickHex) {
		// The tick colour is stored first so that the refresh run by the two-argument overload
		// already uses it.
		tickColor = Color.parseColor(tickHex);
		setColors(uncheckedHex, checkedHex);
	}

	public void setup(String uncheckedHex, String checkedHex, String tickHex) {
		setColors(uncheckedHex, checkedHex, tickHex);
	}

	public void setTextAndColor(String uncheckedHex, String checkedHex) {
		setColors(uncheckedHex, checkedHex);
	}

	public void setTextLineHeight(float height) {
		// The spacing multiplier is reset to 1 so that the line height in pixels is the only thing
		// setting the line distance; a height of 18.6 is rounded to 19.
		text.setLineSpacing(0, 1f);
		text.setLineHeight(Math.round(height));
	}

	public boolean isMultiline() {
		// The state is read back from maxLines, which setSingleLine(true) sets to 1.
		return text.getMaxLines() != 1;
	}

	public void setMultiline(boolean multiline) {
		text.setSingleLine(!multiline);
	}

	public boolean isChecked() {
		return checked;
	}

	/** animate is accepted for the callers' sake; the mark changes at once. */
	public void setChecked(boolean checked, boolean animate) {
		// refresh redraws the mark at once; animate has no effect.
		this.checked = checked;
		refresh();
	}
}
