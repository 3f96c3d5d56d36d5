/*
 * Adds a Location field that callers set and subclasses can read.
 */
package com.obrefen.vaap.fragment;

import android.location.Location;

public class BaseMallFragment extends BaseFragment {
    protected Location location;
    public void setLocation(Location location) {
        this.location = location;
    }
}
