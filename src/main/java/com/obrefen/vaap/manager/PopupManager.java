/*
 * Holds one shared, publicly writable list of popup models in a lazily created singleton, so one
 * part of the app can fill it and another can read it.
 */
package com.obrefen.vaap.manager;

import com.obrefen.vaap.model.popup.PopupSingleModel;

import java.util.ArrayList;

public class PopupManager {
    private static PopupManager instance = null;

    public static PopupManager getInstance() {
        if(instance == null) {
            instance = new PopupManager();
        }
        return instance;
    }

    /**
     * Null until some caller assigns it.
     */
    public ArrayList<PopupSingleModel> popups;
}
