/*
 * A TextCell subclass for section title rows, with no behaviour of its own.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;

/** A section title row. */
public class HeaderCell extends TextCell {
	public HeaderCell(Context context) {
		super(context);
	}
}
