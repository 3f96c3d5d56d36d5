/*
 * Holds the event list; nothing here assigns it, so it starts null.
 */
package com.obrefen.vaap.model.event;

import java.util.ArrayList;

public class EventDataModel {
    private ArrayList<GwcEventModel> events;

    public EventDataModel() {

    }

    public ArrayList<GwcEventModel> getEvents() {
        return events;
    }
}
