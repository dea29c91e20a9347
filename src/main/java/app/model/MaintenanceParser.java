/*
 * Reads maintenance status from elements whose path is "root". "maintenance_flg" sets a boolean
 * flag, and "maintenance_text" sets the message to show. Callers read both through the getters,
 * and reset restores the defaults (not in maintenance, empty text) before the handler is reused.
 * Any exception while handling text is swallowed, so the previous values stay.
 */
package app.model;

public class MaintenanceParser extends parser.ElementHandler {

    private String tagName = "MaintenanceData";

    private boolean maintenanceFlag = false;
    private String maintenanceText = "";

    @Override
    protected void onElementStart(String name) {

    }

    @Override
    protected void onElementText(String path, String elementName, String elementText) {

        try {
            if (path.equals("root")) {
                if (elementName.equals("maintenance_flg")) {
                    // Only the exact text "1" turns the flag on; any other value, including "0",
                    // empty text or " 1", turns it off.
                    if (elementText.equals("1")) {
                        maintenanceFlag = true;
                    } else {
                        maintenanceFlag = false;
                    }
                } else if (elementName.equals("maintenance_text")) {
                    // The latest "maintenance_text" replaces any earlier one, and an empty element
                    // clears the message.
                    maintenanceText = elementText;
                }
            }
        } catch (Exception ee) {
        }
    }

    /**
     * メンテナンスのフラグ
     * @return true : maintenance中
     */
    public boolean isMaintenance() {
        return maintenanceFlag;
    }

    /**
     * 表示するメッセージ
     * @return message
     */
    public String getMaintenanceText() {
        return maintenanceText;
    }

    /**
     * 初期化
     */
    public void reset() {

        // Restores the same defaults the fields start with, so a reused parser does not report the
        // previous response's state.
        maintenanceFlag = false;
        maintenanceText = "";
    }
}
