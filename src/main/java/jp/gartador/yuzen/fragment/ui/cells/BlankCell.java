/*
 * A TextCell subclass that adds nothing, used for empty rows.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;

/** An empty row. */
public class BlankCell extends TextCell {
	public BlankCell(Context context) {
		super(context);
	}
}
