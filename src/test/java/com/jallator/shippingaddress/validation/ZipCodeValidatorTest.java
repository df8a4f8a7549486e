/*
 * Checks per-country postal formats, keyed by lower-case country code, and the zip formatter.
 */
package com.jallator.shippingaddress.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ZipCodeValidatorTest {
    private final ZipCodeValidator validator = new ZipCodeValidator();

    @Test
    public void matchesEachCountryFormat() {
        assertTrue(validator.matchesFormat("12345-6789", "us"));
        assertTrue(validator.matchesFormat("SW1A 1AA", "gb"));
        assertFalse(validator.matchesFormat("1234", "us"));
        // A country with no known format accepts any text.
        assertTrue(validator.matchesFormat("anything", "zz"));
    }

    @Test
    public void formatZipKeepsFirstFormatLength() {
        // Input longer than the first US format is cut to that format's ten characters.
        assertEquals("12345-6789", validator.formatZip("12345-67890", "us"));
    }
}
