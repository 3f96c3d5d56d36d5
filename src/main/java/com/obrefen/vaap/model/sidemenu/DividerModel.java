/*
 * Marker subtype of the side menu model; it adds no fields or behavior.
 */
package com.obrefen.vaap.model.sidemenu;

public class DividerModel extends SideMenuModel {

}
