/*
 * Outer wrapper holding only the offer data under a data field.
 */
package com.obrefen.vaap.model.offer;

public class OfferModel {
    private OfferDataModel data;

    public OfferDataModel getData() {
        return data;
    }
}
