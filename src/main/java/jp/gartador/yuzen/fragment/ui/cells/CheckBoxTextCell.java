/*
 * A CompoundTextCell drawn as a square box that shows a tick when checked.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;
import android.util.AttributeSet;

/** A check box with its text. */
public class CheckBoxTextCell extends CompoundTextCell {
	public CheckBoxTextCell(Context context, AttributeSet attrs) {
		// false picks the rectangle shape and the tick symbol in refresh.
		super(context, attrs, false);
	}
}
