// Stand-in API server (see StandInServer): writes the XML answers (<root>...</root>).
package server;

/**
 * Builds XML answers by wrapping escaped elements in one root element.
 */
public class Xml {

    public static String root(String children) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + children + "</root>";
    }

    public static String el(String name, Object text) {
        return "<" + name + ">" + escape(String.valueOf(text)) + "</" + name + ">";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
