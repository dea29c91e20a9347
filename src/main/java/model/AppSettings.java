/*
 * MenuItem2 is a plain mutable holder; its text fields start as empty strings rather than null,
 * and visible and position start as false and zero.
 */
package model;

/**
 * The app's settings as the legacy settings screen reads them: its own menu rows
 * (ShellSettings.menuItems), each opening a web page.
 */
public class AppSettings {

    /** A custom row of the settings menu: its icon (setting/{iconName}.png), title and page. */
    public static class MenuItem2 {
        public boolean visible;
        public int position;
        public String iconName = "";
        public String title = "";
        public String url = "";
    }
}
