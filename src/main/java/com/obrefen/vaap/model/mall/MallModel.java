/*
 * Wraps a mall payload whose data field is only read here.
 */
package com.obrefen.vaap.model.mall;

public class MallModel {
    private MallDataModel data;

    public MallModel() {
    }

    public MallDataModel getData() {
        return data;
    }
}
