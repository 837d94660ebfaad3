package com.pelnenix.util;

/**
 * Reads the colours the hub sends as hex strings ("#RRGGBB", "#AARRGGBB", the "#" optional).
 */
public class RGBColor {

    private static final String TAG = RGBColor.class.getSimpleName();

    /**
     * @return the colour as an Android ARGB int (opaque for six digits), or 0 (transparent) when
     *         the string is empty or not a hex colour
     */
    public static int colorFromString(String color) {
        if (StringUtility.isNullOrEmpty(color)) {
            return 0;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            if (hex.length() == 6) {
                // For example, "#336699" gives 0xFF336699, with full alpha added.
                return 0xFF000000 | Integer.parseInt(hex, 16);
            }
            if (hex.length() == 8) {
                // Long, because values from 80000000 up overflow Integer.parseInt. The cast keeps
                // the low 32 bits, e.g. "80FF0000" gives 0x80FF0000. Other lengths, such as
                // "#FFF", end in the warning.
                return (int) Long.parseLong(hex, 16);
            }
        } catch (NumberFormatException e) {
            // falls through to the warning below
        }
        CCLogger.warn(TAG, "colorFromString", "not a hex colour: " + color);
        return 0;
    }
}
