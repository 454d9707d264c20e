/*
 * Gson model of a websocket event message, reduced to the changed entity's id and its new state
 * under event.data.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.SerializedName;

/**
 * A websocket "event" message: {"id":N,"type":"event","event":{"event_type":..,"data":{..}}}.
 */
public class EventResponse {
    public int Back_Result;
    public Event event;

    public static class Event {
        public Data data;
    }

    public static class Data {
        @SerializedName("entity_id")
        public String entityId;
        @SerializedName("new_state")
        public Entity newState;
    }
}
