/*
 * Pins the expected outputs of Converter's static conversions for fixed inputs, so any change that
 * alters one of these values fails this single test.
 */
package com.talvimex.qps.sensors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConverterTest {

    /** The conversions give what their comments say. */
    @Test
    public void convertsAsDocumented() {
        assertEquals(5, Converter.toShortCID(196613));
        assertEquals(65535, Converter.toShortCID(-1));
        assertEquals("5", Converter.toShortCID("196613"));
        // A non-numeric string and a null string are both expected to give "-1" rather than throw.
        assertEquals("-1", Converter.toShortCID("cell"));
        assertEquals("-1", Converter.toShortCID((String) null));
        assertEquals(31, Converter.hex2decimal("1f"));
        assertEquals(73588229121L, Converter.macAdressTolong("00:11:22:33:44:01"));
        assertEquals(-83f, Converter.asuToDbm(15), 0f);
        assertEquals(30f, Converter.asuToPositiveDbm(15), 0f);
        assertEquals(30f, Converter.dbmToPositiveDbm(-83), 0f);
        assertEquals(15.0, Converter.dBmToAsu(-83), 0.0);
        assertEquals("000a", Converter.getPaddedHex(10, 4));
        // For -1 the expected result has eight digits although a width of four is passed, so the
        // width pads but is not expected to shorten a longer result.
        assertEquals("ffffffff", Converter.getPaddedHex(-1, 4));
    }
}
