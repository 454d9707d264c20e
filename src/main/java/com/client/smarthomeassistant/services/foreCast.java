package com.client.smarthomeassistant.services;

/**
 * One entry of a weather entity's "forecast" attribute.
 */
public class foreCast {
    public String datetime;
    public String temperature;
    public String templow;
    public String condition;
}
