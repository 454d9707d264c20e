/*
 * Gson model of one entity state with its attributes. The domain, the text before the first dot of
 * entityId, drives every is-check and hasIndicator through Is_Domain.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * One HA state object, as sent by /api/states, the history API and state_changed events.
 */
public class Entity {
    @SerializedName("entity_id")
    public String entityId;
    public String state;
    public Attribute attributes;
    @SerializedName("last_changed")
    public String lastChanged;
    @SerializedName("last_updated")
    public String lastUpdated;

    public String getFriendlyName() {
        // Falls back to entityId when there are no attributes or no friendly name.
        if (attributes != null && attributes.friendlyName != null)
            return attributes.friendlyName;
        return entityId;
    }

    /**
     * The domain, e.g. "light" of "light.kitchen"; it is also the call_service domain.
     */
    public String getFriendlyDomainName() {
        // Needs a dot in entityId; otherwise indexOf gives -1 and substring throws. With several
        // dots, only the part before the first one counts.
        return entityId.substring(0, entityId.indexOf('.'));
    }

    private boolean Is_Domain(String... Domains) {
        // Exact, case-sensitive match against the listed domains.
        return Arrays.asList(Domains).contains(getFriendlyDomainName());
    }

    /**
     * Shown with an on/off switch instead of its state text.
     */
    public boolean hasIndicator() {
        return isToggleable();
    }

    public boolean isToggleable() {
        // Automation and script are both toggleable and actions, so each check returns true for
        // them.
        return Is_Domain("light", "switch", "input_boolean", "fan", "automation", "script", "vacuum", "humidifier", "siren", "group");
    }

    public boolean isAction() {
        return Is_Domain("automation", "script");
    }

    public boolean isVacuum() { return Is_Domain("vacuum"); }
    public boolean isCamera() { return Is_Domain("camera"); }
    public boolean isAutomation() { return Is_Domain("automation"); }
    public boolean isBinarySensor() { return Is_Domain("binary_sensor"); }
    public boolean isSun() { return Is_Domain("sun"); }
    public boolean isPerson() { return Is_Domain("person"); }
    public boolean isSwitch() { return Is_Domain("switch"); }
    public boolean isLight() { return Is_Domain("light"); }
    public boolean isWeather() { return Is_Domain("weather"); }
    public boolean isClimate() { return Is_Domain("climate"); }
    public boolean isDeviceTracker() { return Is_Domain("device_tracker"); }
}
