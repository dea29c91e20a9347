/*
 * Records the numeric "id" and the "path" text of elements whose parent is "root". Both are kept
 * in public fields, with defaults 0 and "".
 */
package app.model;

public class RootInfoParser extends parser.ElementHandler {
    public String getPath() {
        return path;
    }

    public int rootId = 0;

    public String path = "";

    @Override
    protected void onElementText(String parentName, String elementName, String elementText) {
        if (parentName.equals("root")) {
            if (elementName.equals("id")) {
                // Integer.parseInt throws NumberFormatException for text that is not an integer,
                // and this method does not catch it.
                rootId = Integer.parseInt(elementText);
            } else if (elementName.equals("path")) {
                path = elementText;
            }
        }
    }
}
