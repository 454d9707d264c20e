// Stand-in for the chart library's Description class.
package com.client.smarthomeassistant.mikephil.charting.components;

public class Description extends ComponentBase {
}
