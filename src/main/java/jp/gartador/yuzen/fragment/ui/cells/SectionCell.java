/*
 * A TextCell subclass for the gaps between sections, with no behaviour of its own.
 */
package jp.gartador.yuzen.fragment.ui.cells;

import android.content.Context;

/** A gap between sections. */
public class SectionCell extends TextCell {
	public SectionCell(Context context) {
		super(context);
	}
}
