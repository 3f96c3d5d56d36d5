/*
 * Gets a status code and a ready flag from SamsungPayHelper.initWithCallback.
 */
package com.obrefen.vaap.samsungpay;

public interface SamsungPayCallback {
    public void onStatus(int status, boolean ready);
}
