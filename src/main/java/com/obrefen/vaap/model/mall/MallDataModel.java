/*
 * Holds the mall list of a mall payload; nothing here assigns it.
 */
package com.obrefen.vaap.model.mall;

import java.util.ArrayList;

public class MallDataModel {

    private ArrayList<GwcMallModel> malls;

    public ArrayList<GwcMallModel> getMalls() {
        return malls;
    }
}
