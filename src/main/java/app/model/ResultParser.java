/*
 * Stores the raw text of the "result" and "quantity" elements found under path "root". Both are
 * kept as unconverted strings in public fields that start empty. Exceptions while handling text
 * are swallowed.
 */
package app.model;

public class ResultParser extends parser.ElementHandler {


    public String result = "";
    public String quantity = "";

    /**
     * Constructor.
     */
    public ResultParser() {

    }


    @Override
    protected void onElementText(String path, String elementName, String elementText) {
        try {
            // Elements under any other path are ignored, and a repeated element overwrites the
            // earlier value.
            if (path.equals("root")) {
                if(elementName.equals("result")) {
                    result = elementText;
                }
                else if (elementName.equals("quantity")) {
                    quantity = elementText;
                }
            }

        } catch (Exception e) {

        }
    }
    /**
     * quantityを返す
     * @return quantity
     */
    public String getQuantity(){
        return quantity;
    }

}
