package app.model;

/**
 * The birthday coupon settings of the app (app_birthday_coupon_setting in the APPS response).
 */
public class AppBirthdayCouponSetting {

    private int enabled;
    private String couponImageFileId = "";

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setCouponImageFileId(String couponImageFileId) {
        this.couponImageFileId = couponImageFileId;
    }
}
