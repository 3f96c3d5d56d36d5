/*
 * Outer wrapper holding only the popup data under a data field.
 */
package com.obrefen.vaap.model.popup;

public class PopupModel {
    private PopupDataModel data;

    public PopupDataModel getData() {
        return data;
    }
}
