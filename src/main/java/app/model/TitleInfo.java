/*
 * Serializable holder of a title's text, size, color and bold flag; the no-arg constructor sets
 * only empty text, leaving size and color 0 and bold false.
 */
package app.model;

import java.io.Serializable;

public class TitleInfo implements Serializable {
    public String titleText;
    public float textSize;
    public int textColor;
    public boolean isBold;

    public TitleInfo() {
        super();
        this.titleText = "";
    }

    public TitleInfo(String titleText, float textSize, int textColor, boolean isBold) {
        super();
        this.titleText = titleText;
        this.textSize = textSize;
        this.textColor = textColor;
        this.isBold = isBold;
    }
}
