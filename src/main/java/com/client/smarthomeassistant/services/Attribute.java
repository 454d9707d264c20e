/*
 * Holds the attributes object of an entity state as parsed by Gson. Annotated fields take their
 * JSON key from the annotation, and the others use the field name itself as the key.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The "attributes" object of an entity. ShowDetailActivity lists the fields by reflection, in
 * this order.
 */
public class Attribute {
    @SerializedName("friendly_name")
    public String friendlyName;
    public String icon;
    @SerializedName("device_class")
    public String deviceClass;
    @SerializedName("unit_of_measurement")
    public String unitOfMeasurement;
    public String battery;
    public String battery_level;
    public String temperature;
    @SerializedName("current_temperature")
    public BigDecimal currentTemperature;
    @SerializedName("min_temp")
    public BigDecimal minTemp;
    @SerializedName("max_temp")
    public BigDecimal maxTemp;
    public String hvac_action;
    public ArrayList<String> hvac_modes;
    public String humidity;
    public String pressure;
    public String wind_speed;
    /**
     * CommonUtil's glyph, unit and Should_Paint_Attribute lookups use these Java field names, not
     * the JSON keys. Forecast, currentTemperature and rgbColors must therefore keep their exact
     * spelling.
     */
    @SerializedName("forecast")
    public ArrayList<foreCast> Forecast;
    public BigDecimal brightness;
    @SerializedName("rgb_color")
    public ArrayList<Integer> rgbColors;
    public BigDecimal latitude;
    public BigDecimal longitude;
    @SerializedName("entity_picture")
    public String entityPicture;
    public String title;
}
