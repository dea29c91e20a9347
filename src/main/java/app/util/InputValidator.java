/*
 * Static checks that keep no state. All of them except isEmpty return false for null, so a missing
 * text never passes.
 */
package app.util;

import android.util.Patterns;

/**
 * The input checks of the account screens. Each returns true when the text passes.
 */
public class InputValidator {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    // No half-width space or other ASCII whitespace.
    public static boolean isValidSpace(String text) {
        // (?s) lets . match line breaks, so a space or break anywhere fails: "a b" gives false.
        return text != null && !text.matches("(?s).*[ \\t\\r\\n].*");
    }

    // No full-width space (U+3000).
    public static boolean isValidFullSpace(String text) {
        return text != null && text.indexOf('\u3000') < 0;
    }

    // min <= length <= max
    public static boolean isValidLength(String text, int min, int max) {
        // Length counts UTF-16 units: "abc" passes with min 1 and max 3, and fails with min 4.
        return text != null && text.length() >= min && text.length() <= max;
    }

    public static boolean isLengthInRange(String text, int min, int max) {
        return isValidLength(text, min, max);
    }

    public static boolean isLengthExact(String text, int length) {
        return isValidLength(text, length, length);
    }

    public static boolean hasLength(String text, int length) {
        return isLengthExact(text, length);
    }

    // A zip code: exactly length half-width digits.
    public static boolean isValidZipCode(String text, int length) {
        // The length check runs first and also rejects null before matches is called. "123-4567"
        // with length 7 fails on its length.
        return isLengthExact(text, length) && text.matches("[0-9]*");
    }

    // An authentication code: one or more half-width digits.
    public static boolean isValid(String code) {
        // + needs at least one digit, so "" fails.
        return code != null && code.matches("[0-9]+");
    }
}
