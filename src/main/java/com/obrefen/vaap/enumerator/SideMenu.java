/*
 * Names the side menu entries, NONE included, each with an int code.
 */
package com.obrefen.vaap.enumerator;

public enum SideMenu {
    NONE(0),
    WALLET(1),
    DISCOVER(2),
    SCAN(3),
    ACTIVITY(4),
    MALL(5),
    SETTINGS(6);

    private int value;

    SideMenu(int value) {
        this.value = value;
    }
}
