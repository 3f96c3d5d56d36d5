/*
 * Wraps a gift payload whose data field is only read here.
 */
package com.obrefen.vaap.model.gift;

public class GiftModel {
    private GiftDataModel data;

    public GiftModel() {
    }

    public GiftDataModel getData() {
        return data;
    }
}
