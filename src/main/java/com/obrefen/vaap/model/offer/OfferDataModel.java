/*
 * Holds the promotion list, returned as is, or null if never populated.
 */
package com.obrefen.vaap.model.offer;

import java.util.ArrayList;

public class OfferDataModel{
    private  ArrayList<GwcOfferModel> promotions;

    public ArrayList<GwcOfferModel> getPromotions() {
        return promotions;
    }
}
