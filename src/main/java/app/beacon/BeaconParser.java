/*
 * Builds a BeaconRecord from a raw advertisement byte record. Bytes 9 to 24 become a dashed
 * uppercase hex UUID in 4-2-2-2-6 byte groups, bytes 25 to 28 become two decimal strings, and byte
 * 29 is kept as the power value.
 */
package app.beacon;

import app.data.BeaconRecord;

/**
 * Beaconの解析を行うクラス
 */
public class BeaconParser {
    /**
     * Formats only the low eight bits as exactly two hex digits, uppercased afterward, so 10 gives
     * "0A" and 255 gives "FF". Callers mask each byte with 0xFF before passing it in.
     */
    public static String toHex(int value) {
        char[] hexChars = new char[2];
        hexChars[0] = Character.forDigit((value >> 4) & 0xF, 16);
        hexChars[1] = Character.forDigit(value & 0xF, 16);
        return new String(hexChars).toUpperCase();
    }

    public static String toDecimalString(int value) {
        return Integer.toString(value).toUpperCase();
    }

    public BeaconRecord parseRecord(byte[] record) {
        // Records of 30 bytes or fewer give null. A length of 31 is the shortest one accepted,
        // although the highest index read is 29.
        if (record.length > 30) {
            String uuidStr = toHex(record[9] & 0xFF) + toHex(record[10] & 0xFF)
                    + toHex(record[11] & 0xFF) + toHex(record[12] & 0xFF) + "-"
                    + toHex(record[13] & 0xFF) + toHex(record[14] & 0xFF) + "-"
                    + toHex(record[15] & 0xFF) + toHex(record[16] & 0xFF) + "-"
                    + toHex(record[17] & 0xFF) + toHex(record[18] & 0xFF) + "-"
                    + toHex(record[19] & 0xFF) + toHex(record[20] & 0xFF)
                    + toHex(record[21] & 0xFF) + toHex(record[22] & 0xFF)
                    + toHex(record[23] & 0xFF) + toHex(record[24] & 0xFF);
            // Major and minor are big-endian 16-bit values, printed in decimal: bytes 1 and 2
            // become "258".
            String majorStr = toDecimalString(((record[25] & 0xFF) << 8)
                    | (record[26] & 0xFF));
            String minorStr = toDecimalString(((record[27] & 0xFF) << 8)
                    | (record[28] & 0xFF));
            // Kept as a signed byte, so a raw 0xC5 arrives as -59.
            byte power = record[29];
            return new BeaconRecord(uuidStr, majorStr, minorStr, power);
        }
        return null;
    }
}
