/*
 * Identifies one voucher to transfer by location code, QR code and sn value, all set only in the
 * constructor.
 */
package com.obrefen.vaap.model.gift;

import java.io.Serializable;

public class TransferVoucherModel implements Serializable {
    private String LocationCode;
    private String QRCode;
    private String sn;

    public TransferVoucherModel(String location, String code, String number) {
        LocationCode = location;
        QRCode = code;
        sn = number;
    }
}
