/*
 * Collects one QR stamp result from values passed to handleValue, a base-class hook that receives
 * an element tag, an attribute name and its value. The "result" and "result_code" attributes are
 * read from any element, while attributes of "qr_stamp" elements fill a single QrStamp. Date
 * attributes are parsed with a pattern chosen from the default locale's string form. An exception
 * during any call is caught, so that value is dropped and earlier state is kept. Results are read
 * afterwards through getStamp and getResultCode.
 */
package app.qrcode;

import app.model.ShopSettings;

import android.app.Activity;

import java.util.Locale;

import jp.gartador.yuzen.common.method.CommonMethod;

public class QRCodeResultParser extends ShopSettings {

    /**
     * NONE remains the value until a result_code attribute is seen.
     */
    public enum ResultCode {
        NONE, SUCCESS, NOT_EXIST, ALREADY_USED, EXPIRED
    }

    private String resultTag = "QRCodeResult";

    /**
     * Holds the last "result" value seen; it is true only for exactly "OK".
     */
    private boolean resultOk = false;
    private ResultCode resultCode = ResultCode.NONE;

    /**
     * A single instance for the parser's lifetime, so a repeated attribute overwrites the earlier
     * value.
     */
    private QrStamp stamp = new QrStamp();

    public QRCodeResultParser(Activity activity) {
        super(activity);
    }

    @Override
    protected void handleValue(String currentElementTag, String currentElementAttrName, String currentElementAttrValue) {
        try {
            // A null attribute name or value throws inside the try, and that call is then ignored.
            if (currentElementAttrName.equals("result")) {
                if (currentElementAttrValue.equals("OK")) {
                    resultOk = true;
                } else {
                    resultOk = false;
                }
            } else if (currentElementAttrName.equals("result_code")) {
                // "1" maps to NOT_EXIST, "2" to ALREADY_USED and "3" to EXPIRED; any other value,
                // such as "0" or an empty string, maps to SUCCESS.
                if (currentElementAttrValue.equals("1")) {
                    resultCode = ResultCode.NOT_EXIST;
                } else if (currentElementAttrValue.equals("2")) {
                    resultCode = ResultCode.ALREADY_USED;
                } else if (currentElementAttrValue.equals("3")) {
                    resultCode = ResultCode.EXPIRED;
                } else {
                    resultCode = ResultCode.SUCCESS;
                }
            }

            // In effect, only attributes on elements tagged "qr_stamp" reach the stamp, since a
            // tag equal to "qr_stamp" is never "root".
            if (!currentElementTag.equals("root") && currentElementTag.equals("qr_stamp")) {
                if (currentElementAttrName.equals("id")) {
                    // A non-numeric value makes Integer.valueOf throw NumberFormatException, which
                    // is caught below and leaves the id unchanged.
                    stamp.setId(Integer.valueOf(currentElementAttrValue));
                } else if (currentElementAttrName.equals("apps_id")) {
                    stamp.setAppsId(Integer.valueOf(currentElementAttrValue));
                } else if (currentElementAttrName.equals("title")) {
                    stamp.setTitle(currentElementAttrValue);
                } else if (currentElementAttrName.equals("quantity")) {
                    // Quantity is stored as the raw string, without any numeric check.
                    stamp.setQuantity(currentElementAttrValue);
                } else if (currentElementAttrName.equals("onetime_flag")) {
                    // Only the exact value "1" sets the flag; anything else clears it.
                    if (currentElementAttrValue.equals("1"))
                        stamp.setOnetimeFlag(true);
                    else
                        stamp.setOnetimeFlag(false);
                } else if (currentElementAttrName.equals("expiration_date_from")) {
                    // The pattern depends on Locale.getDefault().toString(): a string containing
                    // "ja", or exactly "zh_TW" or "yo", gives year-first; one containing "th" or
                    // "vi" gives day-first; anything else gives month-first. For example, "ja_JP"
                    // uses "yyyy-MM-dd", "vi_VN" uses "dd-MM-yyyy" and "en_US" uses "MM-dd-yyyy".
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        stamp.setExpirationDateFrom(CommonMethod.parseDate(currentElementAttrValue, "yyyy-MM-dd"));
                    }
                    else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        stamp.setExpirationDateFrom(CommonMethod.parseDate(currentElementAttrValue, "dd-MM-yyyy"));
                    }
                    else{
                        stamp.setExpirationDateFrom(CommonMethod.parseDate(currentElementAttrValue, "MM-dd-yyyy"));
                    }
                } else if (currentElementAttrName.equals("expiration_date_to")) {
                    // The end date follows the same locale rule as the start date.
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        stamp.setExpirationDateTo(CommonMethod.parseDate(currentElementAttrValue, "yyyy-MM-dd"));
                    }
                    else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        stamp.setExpirationDateTo(CommonMethod.parseDate(currentElementAttrValue, "dd-MM-yyyy"));
                    }
                    else{
                        stamp.setExpirationDateTo(CommonMethod.parseDate(currentElementAttrValue, "MM-dd-yyyy"));
                    }
                } else if (currentElementAttrName.equals("image_id")) {
                    stamp.setImageId(Integer.valueOf(currentElementAttrValue));
                } else if (currentElementAttrName.equals("enabled")) {
                    if (currentElementAttrValue.equals("1"))
                        stamp.setEnabled(true);
                    else
                        stamp.setEnabled(false);
                } else if (currentElementAttrName.equals("created")) {
                    // The same locale rule with a time part added; under "en_US" a value such as
                    // "03-15-2020 10:30:00" matches "MM-dd-yyyy HH:mm:ss".
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        stamp.setCreated(CommonMethod.parseDate(currentElementAttrValue, "yyyy-MM-dd HH:mm:ss"));
                    }
                    else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        stamp.setCreated(CommonMethod.parseDate(currentElementAttrValue, "dd-MM-yyyy HH:mm:ss"));
                    }
                    else{
                        stamp.setCreated(CommonMethod.parseDate(currentElementAttrValue, "MM-dd-yyyy HH:mm:ss"));
                    }
                } else if (currentElementAttrName.equals("modified")) {
                    if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                        stamp.setModified(CommonMethod.parseDate(currentElementAttrValue, "yyyy-MM-dd HH:mm:ss"));
                    }
                    else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                        stamp.setModified(CommonMethod.parseDate(currentElementAttrValue, "dd-MM-yyyy HH:mm:ss"));
                    }
                    else{
                        stamp.setModified(CommonMethod.parseDate(currentElementAttrValue, "MM-dd-yyyy HH:mm:ss"));
                    }
                } else if (currentElementAttrName.equals("expiration_date_from_year")) {
                    // The split date parts are stored as raw strings, with no parsing or locale
                    // handling.
                    stamp.setExpirationDateFromYear(currentElementAttrValue);
                } else if (currentElementAttrName.equals("expiration_date_from_month")) {
                    stamp.setExpirationDateFromMonth(currentElementAttrValue);
                } else if (currentElementAttrName.equals("expiration_date_from_day")) {
                    stamp.setExpirationDateFromDay(currentElementAttrValue);
                } else if (currentElementAttrName.equals("expiration_date_to_year")) {
                    stamp.setExpirationDateToYear(currentElementAttrValue);
                } else if (currentElementAttrName.equals("expiration_date_to_month")) {
                    stamp.setExpirationDateToMonth(currentElementAttrValue);
                } else if (currentElementAttrName.equals("expiration_date_to_day")) {
                    stamp.setExpirationDateToDay(currentElementAttrValue);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nothing happens at the end of an element, so values keep accumulating into the same stamp
     * across elements.
     */
    @Override
    protected void endElement(String elementTag) {
    }

    /**
     * Returns the live instance that handleValue keeps filling, not a snapshot.
     */
    public QrStamp getStamp() {
        return stamp;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
