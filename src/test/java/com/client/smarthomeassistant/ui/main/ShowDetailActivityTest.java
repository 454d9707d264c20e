/*
 * Drives ShowDetailActivity under Robolectric for several kinds of entity and checks what it shows
 * and which service calls it sends. setUp connects MainActivity through the AppHarness rule.
 * open() either clicks the view tagged with the entity id on a tab fragment or starts the intent
 * itself. It then builds the detail activity from the intent MainActivity started and waits until
 * pg_id is no longer visible. Expected values are read back from app.server, so timestamps and
 * attributes match what was served, and are formatted in the default locale and zone. Live updates
 * are tested by changing entities on app.server while the screen stays open.
 */
package com.client.smarthomeassistant.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.client.smarthomeassistant.AppHarness;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.mikephil.charting.charts.BarChart;
import com.client.smarthomeassistant.mikephil.charting.charts.LineChart;
import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;
import com.client.smarthomeassistant.mikephil.charting.data.DataSet;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The entity detail screen as a badge, row or card opens it, against the HA-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailActivityTest {
    @Rule
    public final AppHarness app = new AppHarness();
    private MainActivity main;
    /**
     * Controller of the activity that open() built last; it stays null in a test that opens
     * nothing, and tearDown checks for that.
     */
    private ActivityController<ShowDetailActivity> detail;

    @Before
    public void setUp() throws Exception {
        main = app.connect();
    }

    @After
    public void tearDown() throws Exception {
        if (detail != null) detail.pause().stop().destroy();
    }

    /** Taps the entity's first badge/row/card on the tab (tab -1: on no free tab, so sends the card's intent) and starts the screen. */
    private ShowDetailActivity open(int tab, String id) {
        // A missing tag throws here. performClick returns false when no click listener is
        // attached, so an entity that is shown but can't be clicked fails the assert.
        if (tab >= 0) assertTrue(AppHarness.adapter().getItem(tab).getView().findViewWithTag(id).performClick());
        else main.startActivity(new Intent(main, ShowDetailActivity.class).putExtra("Entity", id));
        // Both paths leave the intent on MainActivity's shadow, and getNextStartedActivity takes
        // it from there. setup() then runs create, start, resume and visible on that intent.
        detail = Robolectric.buildActivity(ShowDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ShowDetailActivity a = detail.get();
        // Loading counts as finished once pg_id is GONE or INVISIBLE. The 10 s limit leaves time
        // for the history request.
        AppHarness.waitFor(() -> a.findViewById(R.id.pg_id).getVisibility() != View.VISIBLE, 10000);
        return a;
    }

    private static List<String> texts(Activity a, int id) {
        // The condition never holds, so this just waits out the 100 ms, which gives queued view
        // updates time to land before the texts are collected.
        AppHarness.waitFor(() -> false, 100);
        return AppHarness.texts(a.findViewById(id));
    }

    /**
     * SimpleDateFormat built this way uses the JVM's default locale and time zone, so expected day
     * and month names follow those settings.
     */
    private static String fmt(String pattern, long ms) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    /**
     * OffsetDateTime.parse needs an offset in the string, such as the server's last_changed; a
     * value without one throws DateTimeParseException.
     */
    private static long ms(JsonElement iso) {
        return OffsetDateTime.parse(iso.getAsString()).toInstant().toEpochMilli();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void stateCardAndHistoryChartForTheSettingsPeriod() {
        // The period chosen here fixes the window checked below: 86400000 ms is 24 h.
        MainActivity.Set_Time_Periods("24h");
        ShowDetailActivity a = open(0, "sensor.living_temperature");
        JsonObject e = app.server.state("sensor.living_temperature");
        assertEquals("Living Temperature", a.getSupportActionBar().getTitle());
        String d = "dd/MM/yyyy - HH:mm:ss";
        // ICHV_ID holds, in order, the state with its unit, then each label followed by its time
        // in the dd/MM/yyyy - HH:mm:ss pattern.
        assertEquals(List.of("21.5 °C", "Last updated", fmt(d, ms(e.get("last_updated"))), "Last changed", fmt(d, ms(e.get("last_changed")))),
                texts(a, R.id.ICHV_ID));
        // 24 h back: the state at the start, five changes (not "unavailable") and the current state
        DataSet<?> set = ((LineChart) a.findViewById(R.id.Chart_ID)).getData().Set(0);
        assertEquals(7, set.getEntryCount());
        // The first point sits at the start of the window, with 300000 ms (5 min) allowed for time
        // that passes between the request and this check.
        assertEquals(System.currentTimeMillis() - 86400000, set.getEntryForIndex(0).getX(), 300000);
        // Index 6 is the seventh and last point, the current state.
        assertEquals(21.5, set.getEntryForIndex(6).getY(), 0.01);
        assertEquals(View.VISIBLE, shown(a, R.id.Chart_ID));
        // A numeric sensor shows only the line chart; the bar chart, the attribute card and the
        // event, weather, map, light and vacuum views stay GONE.
        for (int id : new int[]{R.id.BarChart_ID, R.id.CV_ID, R.id.ECV_ID, R.id.WECV_ID, R.id.CMAP_ID, R.id.ILIGHT_ID, R.id.IVAC_ID})
            assertEquals(View.GONE, shown(a, id));
    }

    @Test
    public void binaryEntityShowsAttributesEventsBarAndListAndFollowsLiveChanges() {
        ShowDetailActivity a = open(0, "binary_sensor.front_door");
        // An index above 0 means the icon, label and value appear together in that order, but not
        // as the card's first texts.
        assertTrue(Collections.indexOfSubList(texts(a, R.id.CV_ID), List.of("\uD83D\uDD0B", "Battery", "95%")) > 0);
        // on 20 h ago for 12 min, off 11.8 h, on 30 min, off for the last 7.5 h
        DataSet<?> set = ((BarChart) a.findViewById(R.id.BarChart_ID)).getData().Set(0);
        // Each segment is given in minutes: 12 + 708 + 30 + 450 = 1200 min, which is the 20 h
        // since the first "on". Each value may be off by up to 1 minute.
        assertArrayEquals(new float[]{12, 708, 30, 450}, ((BarEntry) set.getEntryForIndex(0)).Vals, 1);
        // Colours follow segment order, so the on and off colours alternate.
        assertEquals(List.of(0xFFFFD54F, 0xFFBDBDBD, 0xFFFFD54F, 0xFFBDBDBD), set.Colors);
        long t0 = ms(app.server.state("binary_sensor.front_door").get("last_changed"));
        List<String> want = new ArrayList<>();
        String[] states = {"off", "on", "off", "on"};
        // Times of the changes, newest first, counted back from t0: 1800000 ms is 30 min, 44280000
        // ms is 738 min and 45000000 ms is 750 min. The gaps give the bar segments: 12 min on, 708
        // off, 30 on.
        long[] at = {t0, t0 - 1800000, t0 - 44280000, t0 - 45000000};
        for (int i = 0; i < 4; i++) {
            // A day header is expected before the first event and wherever the calendar day
            // (yyMMdd) differs from the newer event before it.
            if (i == 0 || !fmt("yyMMdd", at[i]).equals(fmt("yyMMdd", at[i - 1])))
                want.addAll(List.of(fmt("dd", at[i]), fmt("MMM", at[i]), "( " + fmt("EEEE", at[i]) + " )"));
            want.addAll(List.of(fmt("HH:mm:ss", at[i]), states[i]));
        }
        assertEquals(want, texts(a, R.id.Events_ID));

        app.server.setState("binary_sensor.front_door", "on");
        // The trailing space is part of the text Last_ID shows.
        assertTrue(AppHarness.waitFor(() -> texts(a, R.id.Last_ID).equals(List.of("on ")), 5000));
        long t1 = ms(app.server.state("binary_sensor.front_door").get("last_changed"));
        // The new change is the newest event, so it heads the list with its own day header.
        List<String> newest = List.of(fmt("dd", t1), fmt("MMM", t1), "( " + fmt("EEEE", t1) + " )", fmt("HH:mm:ss", t1), "on");
        assertTrue(AppHarness.waitFor(() -> texts(a, R.id.Events_ID).subList(0, 5).equals(newest), 5000));
        // Five items for five events, even though headers appear in the texts, so each header sits
        // inside an event's item rather than in a row of its own.
        assertEquals(5, ((RecyclerView) a.findViewById(R.id.Events_ID)).getAdapter().getItemCount());
    }

    @Test
    public void weatherEntityShowsTheWeatherCardInsteadOfHistory() {
        ShowDetailActivity a = open(1, "weather.home");
        // The current conditions come first; for each of the first four forecast entries the
        // weekday follows, then temps[2i] and temps[2i+1].
        List<String> want = new ArrayList<>(List.of("Home", "partlycloudy", "18.3ºC", "Pressure", "1015.2", "Humidity", "64 %", "Wind", "12.6"));
        String[] temps = {"21.0º", "12.0º", "16.5º", "10.2º", "17.8º", "9.6º", "19.4º", "13.1º"};
        for (int i = 0; i < 4; i++) {
            JsonObject f = app.server.state("weather.home").getAsJsonObject("attributes").getAsJsonArray("forecast").get(i).getAsJsonObject();
            want.addAll(List.of(fmt("EEEE", ms(f.get("datetime"))), temps[2 * i], temps[2 * i + 1]));
        }
        assertEquals(want, texts(a, R.id.WECV_ID));
        assertEquals(View.GONE, shown(a, R.id.CHCV_ID));
    }

    @Test
    public void lightColourAndBrightnessControlsSendTurnOn() throws Exception {
        ShowDetailActivity a = open(0, "light.living_room");
        ColorPickerView picker = a.findViewById(R.id.color_picker_view);
        SeekBar slider = a.findViewById(R.id.seekBar_ID);
        // Initial colour and brightness come from the entity's attributes.
        assertEquals(Color.rgb(255, 180, 100), picker.getSelectedColor());
        assertEquals(180, slider.getProgress());
        // Showing the initial values must send nothing; only the changes below should reach the
        // server.
        assertTrue(app.server.calls().isEmpty());

        // The true argument makes the picker notify its listeners, as a user's pick would.
        picker.setColor(Color.rgb(10, 20, 30), true);
        JsonObject c = app.server.awaitCall("turn_on", 5000);
        assertEquals("light", c.get("domain").getAsString());
        // JsonParser parses leniently, so unquoted keys and single quotes are accepted, and
        // JsonElement equality compares the trees.
        assertEquals(JsonParser.parseString("{entity_id:'light.living_room',rgb_color:[10,20,30]}"), c.get("service_data"));
        slider.setProgress(60);
        assertTrue(AppHarness.waitFor(() -> app.server.calls().size() == 2, 5000));
        // getAsString passes whether brightness was sent as the number or the string 60.
        assertEquals("60", app.server.calls().get(1).getAsJsonObject("service_data").get("brightness").getAsString());
        // The server applied both calls, so the entity now holds the new colour and brightness
        // together.
        JsonObject attr = app.server.state("light.living_room").getAsJsonObject("attributes");
        assertEquals(60, attr.get("brightness").getAsInt());
        assertEquals(JsonParser.parseString("[10,20,30]"), attr.get("rgb_color"));
    }

    @Test
    public void vacuumButtonsSendTheirServices() {
        // Tab -1 starts the intent directly, because vacuum.robot is not placed on any tab.
        ShowDetailActivity a = open(-1, "vacuum.robot");
        for (int id : new int[]{R.id.text_start_pause, R.id.text_stop, R.id.text_clean_spot, R.id.text_locate, R.id.text_home})
            assertTrue(a.findViewById(id).performClick());
        assertTrue(AppHarness.waitFor(() -> app.server.calls().size() == 5, 5000));
        for (JsonObject c : app.server.calls()) {
            assertEquals("vacuum", c.get("domain").getAsString());
            assertEquals("vacuum.robot", c.getAsJsonObject("service_data").get("entity_id").getAsString());
        }
        // The calls arrive in the order the buttons were clicked; return_to_base comes from the
        // home button.
        assertEquals(List.of("start", "stop", "clean_spot", "locate", "return_to_base"),
                app.server.calls().stream().map(c -> c.get("service").getAsString()).collect(Collectors.toList()));
        // The last call, return_to_base, leaves the server's state at "returning".
        assertEquals("returning", app.server.stateOf("vacuum.robot"));
    }

    @Test
    public void trackerMapMarksThePositionAndFollowsIt() {
        ShowDetailActivity a = open(0, "device_tracker.phone");
        // The marker is only set after the map is ready, so it is awaited instead of read at once.
        assertTrue(AppHarness.waitFor(() -> a.Local_Mark != null, 5000));
        assertEquals("Phone", a.Local_Mark.getTitle());
        LatLng p = a.Local_Mark.getPosition();
        assertEquals(52.3731, p.latitude, 1e-9);
        assertEquals(4.8922, p.longitude, 1e-9);
        assertEquals(p, a.Map_Value.getCameraPosition().target);
        assertEquals(16, a.Map_Value.getCameraPosition().zoom, 0);
        assertEquals(View.GONE, shown(a, R.id.CHCV_ID));

        app.server.setAttributes("device_tracker.phone", JsonParser.parseString("{latitude:52.09,longitude:5.12}").getAsJsonObject());
        // == is exact: it holds only once the marker carries the server's new latitude, 52.09, as
        // sent.
        assertTrue(AppHarness.waitFor(() -> a.Local_Mark.getPosition().latitude == 52.09, 5000));
        assertEquals(5.12, a.Local_Mark.getPosition().longitude, 1e-9);
        // The old marker was moved, not joined by a second one.
        assertEquals(List.of(a.Local_Mark), a.Map_Value.getMarkers());
        assertEquals(a.Local_Mark.getPosition(), a.Map_Value.getCameraPosition().target);
    }

    @Test
    public void entityWithoutHistoryDrawsNoChartAndUnavailableLightHidesItsControls() {
        // light.kitchen has no history, so neither chart shows and pg_id ends up GONE, while the
        // light controls remain.
        ShowDetailActivity a = open(0, "light.kitchen");
        for (int id : new int[]{R.id.Chart_ID, R.id.BarChart_ID, R.id.ECV_ID, R.id.pg_id})
            assertEquals(View.GONE, shown(a, id));
        assertEquals(View.VISIBLE, shown(a, R.id.ILIGHT_ID));

        app.server.setState("light.porch", "unavailable");
        // The state is awaited in DatabaseManager before the screen opens, so the new detail
        // screen reads "unavailable" from the stored entity.
        assertTrue(AppHarness.waitFor(() -> DatabaseManager.getEntityById("light.porch").state.equals("unavailable"), 5000));
        assertEquals(View.GONE, shown(open(2, "light.porch"), R.id.ILIGHT_ID));
    }
}
