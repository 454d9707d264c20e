package com.client.smarthomeassistant.services.rest;

import com.client.smarthomeassistant.services.EventResponse;
import com.client.smarthomeassistant.services.ResultResponse;

/**
 * What DataSyncService emits to its subscribers: an event or a result.
 */
public class RxPayload {
    public EventResponse evt_response;
    public ResultResponse rst_response;

    public static RxPayload getInstance(String Name) {
        return new RxPayload();
    }
}
