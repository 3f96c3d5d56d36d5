/*
 * Wraps the discover payload with a status code and a success flag; only the payload has a getter.
 */
package com.obrefen.vaap.model.discover;

public class DiscoverModel {

    private DiscoverDataModel data;

    private int status;

    private boolean success;

    public DiscoverModel() {
    }

    public DiscoverDataModel getData() {
        return data;
    }
}
