/*
 * Envelope whose single data field holds the ticket balance data; getData returns null when none
 * was set.
 */
package com.obrefen.vaap.model.carparks;

public class CarparkTicketBalanceModel {
    private CarparkTicketBalanceDataModel data;

    public CarparkTicketBalanceDataModel getData() {
        return data;
    }
}
