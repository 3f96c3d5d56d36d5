/*
 * Read-only popup settings: an enabled flag, false unless populated, and the popup list, returned
 * as is or null.
 */
package com.obrefen.vaap.model.popup;

import java.util.ArrayList;

public class PopupDataModel {
    private boolean popup_enabled;
    private ArrayList<PopupSingleModel> popups;

    public boolean isPopup_enabled() {
        return popup_enabled;
    }

    public ArrayList<PopupSingleModel> getPopups() {
        return popups;
    }
}
