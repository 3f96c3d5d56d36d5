package com.obrefen.vaap.util;

/**
 StringUtil
 <p>
 Utility class for string operations.
 */
public class StringUtil {

    /**
     * Checks if is the string is null or empty.
     *
     * @param value The string to check.
     * @return True if null or empty, otherwise false.
     */
    public static boolean isNullOrEmpty(String value) {
        // Null is checked first, so isEmpty() is never called on null. Whitespace-only strings
        // count as non-empty.
        return value == null || value.isEmpty();
    }
}
