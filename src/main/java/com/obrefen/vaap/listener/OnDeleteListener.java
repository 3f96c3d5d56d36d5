/*
 * Asks for deletion of the item at the given position.
 */
package com.obrefen.vaap.listener;

public interface OnDeleteListener {
    void onDelete(int position);
}
