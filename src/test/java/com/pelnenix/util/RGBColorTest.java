/*
 * Checks colorFromString on six- and eight-digit hex, with and without a leading #, and that null,
 * empty, five-digit and non-hex input all give 0.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Track colours from the hub become ARGB ints; anything else is transparent.
 */
@RunWith(RobolectricTestRunner.class)
public class RGBColorTest {

    @Test
    public void hexColoursAreRead() {
        assertEquals(0xFFFF0000, RGBColor.colorFromString("#FF0000"));
        assertEquals(0xFF00FF00, RGBColor.colorFromString("00ff00"));
        // Eight digits carry alpha first, so 80 becomes the alpha byte. The six-digit forms come
        // out fully opaque instead.
        assertEquals(0x80112233, RGBColor.colorFromString("#80112233"));
    }

    @Test
    public void missingOrBadColourIsTransparent() {
        assertEquals(0, RGBColor.colorFromString(null));
        assertEquals(0, RGBColor.colorFromString(""));
        assertEquals(0, RGBColor.colorFromString("#12345"));
        assertEquals(0, RGBColor.colorFromString("#GG0000"));
    }
}
