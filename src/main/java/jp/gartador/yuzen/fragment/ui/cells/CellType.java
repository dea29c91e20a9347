/*
 * Maps each settings-list row kind to the number an adapter returns as its RecyclerView view type,
 * so the adapter can build the matching cell.
 */
package jp.gartador.yuzen.fragment.ui.cells;

/** The row kinds of the settings-style lists; value is the RecyclerView view type. */
public enum CellType {
	NONE_CELL(0),
	HEADER_CELL(1),
	SECTION_CELL(2),
	TEXT_ARROW_CELL(3),
	TEXT_VALUE_CELL(4),
	TEXT_CHECK_CELL(5),
	BLANK_CELL(6);

	public final int value;

	CellType(int value) {
		this.value = value;
	}

	/**
	 * Both accessors return the same number as value.
	 */
	public int viewType() {
		return value;
	}

	public int getViewType() {
		return value;
	}
}
