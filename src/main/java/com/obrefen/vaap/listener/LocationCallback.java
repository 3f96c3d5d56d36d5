/*
 * Hands over a Location once one has been obtained.
 */
package com.obrefen.vaap.listener;

import android.location.Location;

public interface LocationCallback {
    void onLocationReceived(Location location);
}
