// Stand-in for the chart library's Legend class.
package com.client.smarthomeassistant.mikephil.charting.components;

public class Legend extends ComponentBase {
}
