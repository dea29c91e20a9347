/*
 * parse keeps a stack of open element names, so the parent passed with a value is the enclosing
 * element. A leaf flag is set at each start tag and cleared at each end tag, so only an element
 * with no element closed inside it reports its text. Every hook chain ends in an empty method, so
 * a subclass that overrides nothing receives nothing.
 */
package parser;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMLパーサの基底クラス。
 * parse() walks the document and calls three hooks: element start, element end, and value
 * (parent element name, element name, text) for each element without child elements; each
 * attribute is passed to the value hook as (element name, attribute name, attribute value).
 * The subclasses override the hooks under several names, so each name hands on to the next one
 * and whichever one a subclass overrides is called.
 */
public class ElementHandler {

    public void parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        ArrayDeque<String> path = new ArrayDeque<String>();
        StringBuilder text = new StringBuilder();
        boolean leaf = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                startElement(name);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Attributes are reported before the element is pushed, with the element's own
                    // name as the parent argument.
                    handleValue(name, parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                path.push(name);
                // Clearing here drops text that came before a child element, so the text of an
                // element with children is never reported.
                text.setLength(0);
                leaf = true;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String name = path.pop();
                if (leaf) {
                    // For <r><item><name>A</name></item></r> this reports ("item","name","A")
                    // once, and the end tags of item and r report nothing. A root leaf gets "" as
                    // parent, <a/> gives an empty value, and text is untrimmed.
                    handleValue(path.isEmpty() ? "" : path.peek(), name, text.toString());
                }
                endElement(name);
                text.setLength(0);
                leaf = false;
            }
            event = parser.next();
        }
    }

    /**
     * A subclass overriding a link without calling super cuts off every later name in that chain.
     */
    protected void startElement(String name) { onStartTag(name); }

    protected void onStartTag(String name) { onElementStart(name); }

    protected void onElementStart(String name) { onStart(name); }

    protected void onStart(String name) { beginItem(name); }

    protected void beginItem(String name) { }

    protected void endElement(String name) { onEndTag(name); }

    protected void onEndTag(String name) { onEnd(name); }

    protected void onEnd(String name) { }

    protected void handleValue(String parent, String name, String value) { onText(parent, name, value); }

    protected void onText(String parent, String name, String value) { onElementText(parent, name, value); }

    protected void onElementText(String parent, String name, String value) { onValue(parent, name, value); }

    protected void onValue(String parent, String name, String value) { setValue(parent, name, value); }

    protected void setValue(String parent, String name, String value) { storeValue(parent, name, value); }

    protected void storeValue(String parent, String name, String value) { onTagValue(parent, name, value); }

    protected void onTagValue(String parent, String name, String value) { assignField(parent, name, value); }

    protected void assignField(String parent, String name, String value) { }
}
