package com.obrefen.vaap.util;

/**
 ScreenUtil
 <p>
 Utility definitions for working with the screen.
 */
public class ScreenUtil {

    /**
     * Orientation
     * <p>
     * Enumeration to define screen orientation states.
     */
    public enum Orientation {
        /**
         * UNKNOWN is declared first, so its ordinal is 0.
         */
        UNKNOWN,
        PORTRAIT,
        LANDSCAPE,
        SQUARE,
    }
}
