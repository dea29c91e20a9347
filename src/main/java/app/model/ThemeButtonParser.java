/*
 * Builds two lists of id and name pairs, themes and buttons, from parsed elements and looks names
 * up by id. startElement opens a new item at each themes or buttons element, and handleValue fills
 * the newest item of that kind. getThemeName and getButtonName scan for a matching id.
 */
package app.model;

import java.util.ArrayList;
import java.util.Iterator;

import parser.ElementHandler;

public class ThemeButtonParser extends ElementHandler {
    // 変数
    private ArrayList<ThemeItem> themes;
    private ArrayList<ButtonItem> buttons;

    public String tag;
    // コンストラクタ
    public ThemeButtonParser() {
        super();
        tag = "BaseData";
        themes = new ArrayList<ThemeItem>();
        buttons = new ArrayList<ButtonItem>();

    }


    // 要素の解析
    @Override
    protected void handleValue(String parent, String name, String value) {
        try {
            if (parent.equals("themes")) {
                // Values that arrive before any item of their kind has started are dropped. A
                // non-numeric id throws in Integer.valueOf, the catch swallows it, and the item
                // keeps id 0.
                if (themes.size() > 0) {
                    ThemeItem item = themes.get(themes.size() - 1);
                    if (name.equals("id")) {
                        item.setId(Integer.valueOf(value));
                    } else if (name.equals("name")) {
                        item.setName(value);
                    }
                }
            } else if (parent.equals("buttons")) {
                if (buttons.size() > 0) {
                    ButtonItem item = buttons.get(buttons.size() - 1);
                    if (name.equals("id")) {
                        item.setId(Integer.valueOf(value));
                    } else if (name.equals("name")) {
                        item.setName(value);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // タグが開始した時の処理
    @Override
    protected void startElement(String name) {
        if (name.equals("themes")) {
            themes.add(new ThemeItem());
        } else if (name.equals("buttons")) {
            buttons.add(new ButtonItem());
        }
    }

    /**
     * id must be a numeric string, since Integer.valueOf runs without a guard. The last button
     * with a matching id wins. No match gives "", and a match whose name never arrived gives null.
     */
    public String getButtonName(String id) {
        int keyId = Integer.valueOf(id);
        String name = "";

        Iterator<ButtonItem> iter = buttons.iterator();
        while (iter.hasNext()) {
            ButtonItem item = iter.next();
            if (item.id == keyId) {
                name = item.name;
            }
        }

        return name;
    }

    // テーマ名の取得
    public String getThemeName(String id) {
        int keyId = 0;
        String name = "";

        // A null or empty id returns "" without searching; otherwise matching works as in
        // getButtonName.
        if(id != null && !id.equals("")) {
            keyId = Integer.valueOf(id);
            Iterator<ThemeItem> iter = themes.iterator();
            while (iter.hasNext()) {
                ThemeItem item = iter.next();
                if (item.getId() == keyId) {
                    name = item.name;
                }
            }
        }
        return name;
    }

    // リストだけ解放
    public void resetLists(){

        // Each list is emptied before it is replaced, so old references see it empty. A new list
        // is then installed so parsing can go on.
        if(this.themes != null){
            this.themes.clear();
            this.themes = null;
        }

        this.themes = new ArrayList<ThemeItem>();

        if(this.buttons != null){
            this.buttons.clear();
            this.buttons = null;
        }

        this.buttons = new ArrayList<ButtonItem>();
    }

    // 解放(破棄)
    public void releaseLists(){

        // This leaves both lists null. resetLists must run before the next parse or lookup,
        // because startElement and both lookups use the lists.
        if(this.themes != null){
            this.themes.clear();
            this.themes = null;
        }

        if(this.buttons != null){
            this.buttons.clear();
            this.buttons = null;
        }
    }

    private class ThemeItem{
        private int id;
        private String name;

        private void setId(int id){
            this.id = id;
        }
        private void setName(String name){
            this.name = name;
        }
        public int getId(){
            return this.id;
        }
    }

    private class ButtonItem{
        private int id;
        private String name;

        private void setId(int id){
            this.id = id;
        }
        private void setName(String name){
            this.name = name;
        }
    }
}
