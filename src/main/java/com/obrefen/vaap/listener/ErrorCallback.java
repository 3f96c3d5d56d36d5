/*
 * Receives a single result string through onComplete, with no separate failure method.
 */
package com.obrefen.vaap.listener;

public interface ErrorCallback {
    void onComplete(String result);
}
