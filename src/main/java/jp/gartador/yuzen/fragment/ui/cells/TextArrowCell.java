/*
 * A TextCell subclass for rows that lead to another screen, with no behaviour of its own.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;

/** A row that opens another screen. */
public class TextArrowCell extends TextCell {
	public TextArrowCell(Context context) {
		super(context);
	}
}
