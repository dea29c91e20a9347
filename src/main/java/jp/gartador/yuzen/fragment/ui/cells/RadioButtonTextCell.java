/*
 * A CompoundTextCell drawn as a circle that shows a dot when checked.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;
import android.util.AttributeSet;

/** A radio button with its text. */
public class RadioButtonTextCell extends CompoundTextCell {
	public RadioButtonTextCell(Context context, AttributeSet attrs) {
		// true picks the oval shape and the dot symbol in refresh.
		super(context, attrs, true);
	}
}
