/*
 * Wraps an event payload whose data field is only read here.
 */
package com.obrefen.vaap.model.event;

public class EventModel {

    private EventDataModel data;

    public EventModel() {
    }

    public EventDataModel getData() {
        return data;
    }
}
