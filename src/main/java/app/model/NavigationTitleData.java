/*
 * Holds a navigation bar title's text, size, colour and boldness in public fields set by the
 * constructor; Serializable lets the whole value travel as one.
 */
package app.model;

import java.io.Serializable;

/** The title that a web page or the TeltaLor screens show in the navigation bar (NAVIGATION_TITLE_DATA). */
public class NavigationTitleData implements Serializable {
	public String titleText;
	public float textSize;
	public int textColor;
	public boolean isBold;

	public NavigationTitleData(String titleText, float textSize, int textColor, boolean isBold) {
		this.titleText = titleText;
		this.textSize = textSize;
		this.textColor = textColor;
		this.isBold = isBold;
	}
}
