/*
 * Lists three countries, each paired with a fixed int value.
 */
package com.obrefen.vaap.enumerator;

public enum Country {
    SINGAPORE(0),
    MYANMAR(1),
    GWC(2);

    private int value;
    Country(int value) {
        this.value = value;
    }
}
