/*
 * Holds two fields of the app's birthday coupon settings, filled by setters and read back through
 * getMode and imageId.
 */
package app.model;

/**
 * The birthday coupon settings of the app (app_birthday_coupon_setting in the APPS response).
 */
public class AppBirthdayCouponSetting {

    /**
     * 0 until set, which by getMode's rule leaves the birthday registration hidden.
     */
    private int enabled;
    private String couponImageFileId = "";

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setCouponImageFileId(String couponImageFileId) {
        this.couponImageFileId = couponImageFileId;
    }

    // read by the settings list (birthday row) and the birthday screen (coupon image)
    /** is_enabled: 1 or more shows the birthday registration. */
    public int getMode() {
        return enabled;
    }

    /** The coupon image's file id, "" when none. */
    public String imageId() {
        return couponImageFileId;
    }
}
