/*
 * Response wrapper whose only exposed field is data; status and success have no getters.
 */
package com.obrefen.vaap.model.wallet;

public class WalletModel {
    private WalletDataModel data;
    private int status;
    private boolean success;

    public WalletDataModel getData() {
        return data;
    }
}
