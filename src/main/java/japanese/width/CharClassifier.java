/*
 * Range tests on a single char: ASCII letters, ASCII digits and the other printable ASCII symbols,
 * their full-width forms found by shifting down 0xfee0 and testing the half-width ranges, and the
 * hiragana and katakana blocks.
 */
package japanese.width;

/**
 * Tells which class of character a char is, for KanaWidthConverter.
 * Half-width ASCII letters, digits and symbols sit at 0x21-0x7e; their
 * full-width forms are the same characters plus 0xfee0.
 */
public class CharClassifier {

    public static boolean isHalfwidthAscii(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
    }

    public static boolean isHalfwidthDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    public static boolean isHalfwidthSymbol(char ch) {
        return ch >= '\u0021' && ch <= '\u007e' && !isHalfwidthAscii(ch) && !isHalfwidthDigit(ch);
    }

    public static boolean isFullwidthAscii(char ch) {
        // 0xff21 - 0xfee0 = 0x41, 'A', so it counts; the >= 0xff01 test drops chars whose
        // subtraction wraps below zero.
        return isHalfwidthAscii((char) (ch - 0xfee0)) && ch >= '\uff01';
    }

    public static boolean isFullwidthDigit(char ch) {
        return isHalfwidthDigit((char) (ch - 0xfee0)) && ch >= '\uff01';
    }

    public static boolean isFullwidthSymbol(char ch) {
        return isHalfwidthSymbol((char) (ch - 0xfee0)) && ch >= '\uff01';
    }

    // ぁ (0x3041) to ゖ (0x3096): each has a katakana 0x60 above it.
    public static boolean isHiragana(char ch) {
        return ch >= '\u3041' && ch <= '\u3096';
    }

    // ァ (0x30a1) to ヶ (0x30f6): each has a hiragana 0x60 below it.
    public static boolean isKatakana(char ch) {
        return ch >= '\u30a1' && ch <= '\u30f6';
    }
}
