/*
 * A TextCell subclass for rows with a title and a value, with no behaviour of its own.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;

/** A row with a title and a value. */
public class TextValueCell extends TextCell {
	public TextValueCell(Context context) {
		super(context);
	}
}
