/*
 * Reports a tap on an item by its position only.
 */
package com.obrefen.vaap.listener;

public interface ItemClickListener {
    void onItemClick(int position);
}
