/*
 * Payment voucher line: code fixed at construction, quantity changeable later.
 */
package com.obrefen.vaap.model.payment;

public class PaymentVoucher {
    private int Quantity;
    private String VoucherCode;

    public PaymentVoucher(int quantity, String voucherCode) {
        Quantity = quantity;
        VoucherCode = voucherCode;
    }

    public String getVoucherCode() {
        return VoucherCode;
    }

    public int getQuantity() {
        return Quantity;
    }

    /**
     * No range check; zero or negative values are stored as given.
     */
    public void setQuantity(int quantity) {
        Quantity = quantity;
    }
}
