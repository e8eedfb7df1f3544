/*
 * Checks ExpressRule.getExpressCompany, which maps a tracking number to its likely carriers'
 * codes. It decides by length and, for 12 and 13 characters, by the first three characters. guess
 * joins the codes with commas, or gives null when there is no guess.
 */
package common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ExpressRule's guesses of the companies by the tracking number's length and prefix. */
public class ExpressRuleTest {

    private static String guess(String number) {
        String[] codes = ExpressRule.getExpressCompany(number);
        return codes == null ? null : String.join(",", codes);
    }

    @Test
    public void byLength() {
        // 7 digits and 15 plain digits give no guess, and 8 digits give dbkd. Ten characters give
        // three codes when all are digits and yto when letters lead. 11 digits give ups, as does a
        // 15-character number starting 1Z.
        assertEquals(null, guess("1234567"));
        assertEquals("dbkd", guess("12345678"));
        assertEquals("yto,zjs,gto", guess("8123456789"));
        assertEquals("yto", guess("AB12345678"));
        assertEquals("ups", guess("12345678901"));
        assertEquals("ups", guess("1Z1234567890123"));
        assertEquals(null, guess("123456789012345"));
    }

    @Test
    public void twelveDigitsByPrefix() {
        assertEquals("sto", guess("268123456789"));
        assertEquals("zto", guess("358123456789"));
        assertEquals("sf", guess("031123456789")); // any 0-prefix but 000
        assertEquals("sto,zto", guess("768123456789"));
        assertEquals("sf,ttkdex,htky", guess("000123456789")); // a numeric prefix in no list
        assertEquals("yto", guess("ABC123456789"));
        // A prefix mixing letters and digits falls to the same default list as an unknown numeric
        // one, while an all-letter prefix gives yto.
        assertEquals("sf,ttkdex,htky", guess("A1B123456789"));
    }

    @Test
    public void thirteenByPrefix() {
        // With 13 characters, 120 gives yunda, 101 ems and 995 post, and 100 matches two lists. 12
        // followed by a letter gets all three codes, and a number starting with letters gets none.
        assertEquals("yunda", guess("1201234567890"));
        assertEquals("ems", guess("1011234567890"));
        assertEquals("post", guess("9951234567890"));
        assertEquals("yunda,ems", guess("1001234567890"));
        assertEquals("yunda,ems,post", guess("12A1234567890"));
        assertEquals(null, guess("AB11234567890"));
    }
}
