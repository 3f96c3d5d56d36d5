/*
 * Signals that filtering finished; carries no data about the result.
 */
package com.obrefen.vaap.listener;

public interface FilterListener {
    void onFiltered();
}
