/*
 * Reports that the item at a position became checked or unchecked.
 */
package com.obrefen.vaap.listener;

public interface CheckChangeListener {
    void onCheckChanged(int position, boolean isChecked);
}
