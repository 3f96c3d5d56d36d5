/*
 * Immutable side menu entry holding a title, two icon values and a menu type; the no-argument
 * constructor leaves them at zero or null, as the marker subtypes inherit them.
 */
package com.obrefen.vaap.model.sidemenu;

import com.obrefen.vaap.enumerator.SideMenu;

public class SideMenuModel {
    private int highlightedIcon;
    private int icon;
    private SideMenu sideMenuType;
    private String title;

    public SideMenuModel() {

    }

    /**
     * Parameter order differs from field order: title comes first and the highlighted icon comes
     * after the normal icon.
     */
    public SideMenuModel(String title, int icon, int highlightedIcon, SideMenu sideMenuType) {
        this.highlightedIcon = highlightedIcon;
        this.icon = icon;
        this.sideMenuType = sideMenuType;
        this.title = title;
    }

    public int getHighlightedIcon() {
        return highlightedIcon;
    }

    public int getIcon() {
        return icon;
    }

    public SideMenu getSideMenuType() {
        return sideMenuType;
    }

    public String getTitle() {
        return title;
    }
}
