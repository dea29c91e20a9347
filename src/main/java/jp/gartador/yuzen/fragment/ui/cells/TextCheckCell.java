/*
 * A TextCell for check rows. bind sets the title and the divider, then the check mark, with no
 * section-end flag.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;

/** A row with an on/off check mark. */
public class TextCheckCell extends TextCell {
	public TextCheckCell(Context context) {
		super(context);
	}

	/** The title, its check mark and the divider. */
	public void bind(String text, boolean checked, boolean divider) {
		// setText runs first, so setChecked decides the mark that the row is left with.
		setText(text, divider);
		setChecked(checked);
	}
}
