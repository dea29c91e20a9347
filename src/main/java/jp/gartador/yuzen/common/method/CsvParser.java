/*
 * Splits one CSV line into fields, treating commas inside double quotes as text. parse calls
 * parseFields with a comma and a double quote. parseFields walks the characters once, toggling an
 * inside-quotes flag, and starts a new field at each unquoted comma. stripQuotes removes every
 * double quote from a string.
 */
package jp.gartador.yuzen.common.method;

import java.util.ArrayList;
import java.util.List;

//CSV解析処理の実装
public class CsvParser {

    /**
     * @param line
     *            文字列の1行。
     *
     * @return 1行をカンマで区切った結果を入れたリスト
     */
    public static List<String> parse(String line) {

        return parseFields(line, ',', '"');

    }

    private static List<String> parseFields(String line, char delim, char dquote) {

        List<String> acc = new ArrayList<String>();
        // An empty line gives an empty list, not a single empty field. A null line passes this
        // check and then throws NullPointerException at toCharArray.
        if (line != null && line.isEmpty())
            return acc;
        // A space passed for either character falls back to the defaults; parse never passes one.
        if (dquote == ' ')
            dquote = '"';
        if (delim == ' ')
            delim = ',';
        StringBuffer wk = new StringBuffer();
        char dq = '"';
        char[] cs = line.toCharArray();
        // inQuotes: 引用符の内側かどうか
        boolean inQuotes = false;
        boolean quoteAppended = false;
        boolean doubleQuoted = false;
        for (char c : cs) {
            if (!inQuotes)
                if (c == dquote) {
                    // When the line does not start with a quote, the opening quote of each quoted
                    // field is kept. For example, a,"b,c",d parses to a, "b,c and d. A line that
                    // starts with a quote keeps none: "b,c",d gives b,c and d.
                    if (cs[0] != dq && dquote == dq)
                        wk.append(dq);
                    // Reopening quotes straight after a closing quote keeps one literal quote, so
                    // "x""y" yields x"y.
                    if (doubleQuoted)
                        wk.append(dq);
                    inQuotes = true;
                    continue;
                } else {
                    if (c == delim) {
                        acc.add(wk.toString());
                        wk = new StringBuffer();
                        doubleQuoted = false;
                        continue;
                    }
                    // A carriage return outside quotes is dropped, which removes the \r of a CRLF
                    // line ending; inside quotes it is kept.
                    if (c != '\r')
                        wk.append(c);
                    continue;

                }
            if (inQuotes) {
                if (c == dquote) {
                    inQuotes = false;
                    // Because dquote equals dq, any quote inside quotes closes the quoted section,
                    // so the check below is never reached with the default arguments.
                    quoteAppended = false;
                    doubleQuoted = true;
                    continue;
                }
                if (c == dq) {
                    if (!quoteAppended) {
                        wk.append(c);
                        quoteAppended = true;
                    }
                    doubleQuoted = true;
                    continue;
                }
                wk.append(c);
                doubleQuoted = true;
            }
        }
        // The last field is always added, so a,b, yields three fields, the last one empty.
        acc.add(wk.toString());
        return acc;

    }

    /**
     * replace removes every quote in one pass, so the recursion goes at most one level deep; "ab"
     * becomes ab.
     */
    public static String stripQuotes(String substring) {
        return !substring.contains("\"") ? substring : stripQuotes(substring
                .replace("\"", ""));
    }

}
