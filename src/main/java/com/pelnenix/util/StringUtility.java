package com.pelnenix.util;

/**
 * Small string checks shared by the app.
 */
public class StringUtility {

    /**
     * @return true when the string is null or has no characters
     */
    public static boolean isNullOrEmpty(String string) {
        // Whitespace counts: " " is not empty.
        return string == null || string.length() == 0;
    }

    /**
     * @return how many times the character occurs in the string
     */
    public static int count(String string, char character) {
        // The string must not be null.
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == character) {
                count++;
            }
        }
        return count;
    }
}
