/*
 * Checks the phone rules in AppUtils: isMobileNumber, isPhoneNumber, and getPhone's cleanup of
 * numbers written with separators or a country code.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone checks that login, register and the address forms rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void mobileNumbersAreElevenDigitsStartingWithOne() {
        // A mobile number is exactly 11 digits starting with 1. Ten digits, a leading 2 or a
        // letter fail, and null gives false rather than throwing.
        assertTrue(AppUtils.isMobileNumber("13800138000"));
        assertFalse(AppUtils.isMobileNumber("1380013800"));
        assertFalse(AppUtils.isMobileNumber("23800138000"));
        assertFalse(AppUtils.isMobileNumber("1380013800a"));
        assertFalse(AppUtils.isMobileNumber(null));
    }

    @Test
    public void phoneNumbersAreMobileOrFixedLine() {
        assertTrue(AppUtils.isPhoneNumber("13800138000"));
        // A fixed line passes with an area code and a dash, or as 8 digits alone; five digits are
        // neither.
        assertTrue(AppUtils.isPhoneNumber("0571-88886666"));
        assertTrue(AppUtils.isPhoneNumber("88886666"));
        assertFalse(AppUtils.isPhoneNumber("12345"));
    }

    @Test
    public void contactNumbersLoseSeparatorsAndCountryCode() {
        assertEquals("13800138000", AppUtils.getPhone("+86 138-0013-8000"));
        assertEquals("13800138000", AppUtils.getPhone("0086 13800138000"));
        // Spaces, dashes and a +86 or 0086 prefix are removed, while a fixed line keeps its
        // leading 0 area code.
        assertEquals("057188886666", AppUtils.getPhone("0571-8888 6666"));
    }
}
