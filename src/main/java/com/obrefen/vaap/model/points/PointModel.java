/*
 * Outer wrapper holding only the points data under a data field.
 */
package com.obrefen.vaap.model.points;

public class PointModel {
    private PointDataModel data;

    public PointDataModel getData() {
        return data;
    }
}
