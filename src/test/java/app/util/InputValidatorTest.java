package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks the account screens run on their fields before they send anything. */
public class InputValidatorTest {

    @Test
    public void emailNeedsOneAtAndADomain() {
        assertTrue(InputValidator.isValidEmail("user.name@example.jp"));
        assertFalse(InputValidator.isValidEmail("user.example.jp"));
        assertFalse(InputValidator.isValidEmail("user@"));
        assertFalse(InputValidator.isValidEmail(""));
    }

    @Test
    public void passwordLengthBoundsAreInclusive() {
        assertFalse(InputValidator.isValidLength("1234567", 8, 20));
        assertTrue(InputValidator.isValidLength("12345678", 8, 20));
        assertTrue(InputValidator.isLengthInRange("12345678901234567890", 8, 20));
        assertFalse(InputValidator.isLengthInRange("123456789012345678901", 8, 20));
    }

    @Test
    public void halfAndFullWidthSpacesAreCaughtSeparately() {
        assertFalse(InputValidator.isValidSpace("pass word"));
        assertTrue(InputValidator.isValidFullSpace("pass word"));
        assertTrue(InputValidator.isValidSpace("pass\u3000word"));
        assertFalse(InputValidator.isValidFullSpace("pass\u3000word"));
    }

    @Test
    public void zipCodeAndAuthCodeTakeDigitsOnly() {
        assertTrue(InputValidator.isValidZipCode("1000001", 7));
        assertFalse(InputValidator.isValidZipCode("100-001", 7));
        assertFalse(InputValidator.isValidZipCode("100001", 7));
        assertTrue(InputValidator.isValid("042195"));
        assertFalse(InputValidator.isValid(""));
        assertFalse(InputValidator.isValid("04219a"));
    }
}
