/*
 * Collects a comma-separated language list from the text of a "languages" element whose path is
 * also "languages". The list is held in a static field, so every instance reads and fills the same
 * list. clearLanguages must run before parsing, because that field starts out null.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class LanguageParser extends parser.ElementHandler {

    public List<String> getLanguages() {
        return languages;
    }

    /**
     * Static, so it is shared by every LanguageParser, and it stays null until clearLanguages
     * creates it.
     */
    public static List<String> languages;
    String languagesText;

    @Override
    protected void onElementText(String path, String elementName, String elementText) {
        // Any exception in this block is swallowed, including a null list when clearLanguages has
        // not run, so nothing is recorded.
        try {
            if (path.equals("languages")) {
                if (elementName.equals("languages")) {
                    this.languagesText = elementText;
                    // Text is split on commas with no trimming, so "ja, en" yields "ja" and " en".
                    // Each call appends to the list and does not replace it.
                    String[] languageTempArray = languagesText.split(",");
                    for (String language : languageTempArray) {
                        languages.add(language);
                    }
                }
            }
        } catch (Exception ee) {

        }
    }
    public void clearLanguages(){
        if(languages != null && languages.size() != 0) {
            languages.clear();
        }
        // A fresh list is always assigned, even after clear(), and this is also the only place the
        // list is created.
        languages = new ArrayList<>();
    }
}
