/*
 * Covers the Lovelace dashboard as MainActivity builds it from the test server's views. It checks
 * what each card type shows and how taps, holds and the thermostat arc become service calls. It
 * follows how server state changes reach every tab, the database and EventBus, and it covers the
 * landscape shortcut panel, a fragment rebuilt by the system, and the fallbacks for unknown card
 * types and missing or unavailable entities. Helpers find cards by their text inside a tab's
 * Rel_Layout and read private widget fields by reflection. They poll the server's recorded state
 * and calls, because the app's replies arrive on other threads.
 */
package com.client.smarthomeassistant.ui.main;

import static com.client.smarthomeassistant.AppHarness.texts;
import static com.client.smarthomeassistant.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.client.smarthomeassistant.AppHarness;
import com.client.smarthomeassistant.Gauge.CustomGauge;
import com.client.smarthomeassistant.MSeekArc.MSeekArc;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.mikephil.charting.charts.BarChart;
import com.client.smarthomeassistant.mikephil.charting.charts.LineChart;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.ResultResponse;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The dashboard, card actions, live updates and landscape shortcuts: from MainActivity's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Rule
    public final AppHarness app = new AppHarness();
    /**
     * Entity ids from MessageEvents; filled only in the test that registers this instance.
     */
    private final List<String> posted = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The default bus outlives each test, so the registration is dropped here.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEntity(MainActivity.MessageEvent e) {
        posted.add(e.Get_Entity());
    }

    /** The card of a tab (badge strip excluded) showing this text. */
    static View card(int tab, String text) {
        ViewGroup root = AppHarness.adapter().getItem(tab).requireView().findViewById(R.id.Rel_Layout);
        // The first child whose texts match wins, so a short text such as "Living" returns the
        // earliest card that contains it.
        for (int i = 1; i < root.getChildCount(); i++)
            if (texts(root.getChildAt(i)).contains(text)) return root.getChildAt(i);
        throw new AssertionError("no card " + text + " in tab " + tab);
    }

    static ViewGroup badges(int tab) {
        return AppHarness.adapter().getItem(tab).requireView().findViewById(R.id.Badget_ID);
    }

    static void has(View v, String... s) {
        // The failure message lists every text the view shows.
        assertTrue(texts(v) + " lacks " + List.of(s), texts(v).containsAll(List.of(s)));
    }

    static CompoundButton rowSwitch(View card, String entity) {
        // Each entity row is tagged with its entity id, and its switch has the id Switch_ID.
        return card.findViewWithTag(entity).findViewById(R.id.Switch_ID);
    }

    static int bg(View v) {
        // 0 for no background, otherwise the drawable's resource id.
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static Object field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    boolean stateIs(String id, String state) {
        // Checks the state the server holds, not the UI, so it proves the service call was
        // applied.
        return waitFor(() -> state.equals(app.server.stateOf(id)), 5000);
    }

    String detailOpened(MainActivity a) {
        // Each call consumes the next started intent, so consecutive calls check consecutive
        // openings.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("Entity");
    }

    @Test
    public void viewsShowEveryCardTypeFromTheServer() {
        app.connect();
        has(badges(0), "John", "21.5", "°C", "Living Temperature", "Front Door", "--", "ERROR");
        // Not updated for 3 hours (shadow background on by default): the door sensor; the temperature is fresh.
        assertEquals(R.drawable.card_disabled_background, bg(badges(0).findViewWithTag("binary_sensor.front_door")));
        // The freshly updated temperature badge keeps the normal background.
        assertFalse(bg(badges(0).findViewWithTag("sensor.living_temperature")) == R.drawable.card_disabled_background);
        View lights = card(0, "Lights");
        has(lights, "Living Room Light", "Kitchen Light", "Coffee Maker");
        assertTrue(rowSwitch(lights, "light.living_room").isChecked());
        assertFalse(rowSwitch(lights, "light.kitchen").isChecked());
        has(card(0, "Status"), "Front Door", "off", "Outdoor Humidity", "64 %");
        has(card(0, "Kitchen"), "Living Temperature", "21.5 °C");
        has(card(0, "Power"), "412 W");
        card(0, "Living");
        card(0, "Coffee");
        // The markdown card renders into a WebView; the shadow keeps the last HTML loaded into it.
        String html = shadowOf(card(0, "Welcome").<android.webkit.WebView>findViewById(R.id.card_Content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<strong>Home</strong> is quiet today.") && html.contains("<em>disarmed</em>"));
        // A card of a type the app does not support still gets a card, showing this placeholder
        // text.
        card(0, "Lovelace type not found");

        MSeekArc arc = card(1, "Living").findViewById(R.id.Temp_ID);
        // Range 7..35, with the progress set to the 22 target shown on the card.
        assertEquals(List.of(7f, 35f, 22f), List.of(field(arc, "min"), field(arc, "max"), arc.getProgress()));
        has(card(1, "Living"), "22.0", "21.5º", "heating");
        View weather = card(1, "Partlycloudy");
        has(weather, "Home", "18.3ºC", "21.0º", "12.0º", "19.4º", "13.1º");
        assertFalse(texts(weather).contains("20.2º"));
        CustomGauge gauge = card(1, "Humidity").findViewById(R.id.Gauge_ID);
        // Gauge fields read by reflection: the range 0..100, value 64 and its label.
        assertEquals(List.of(0, 100, 64, "64 %"), List.of(field(gauge, "startValue"), field(gauge, "endValue"), field(gauge, "value"), field(gauge, "valueText")));
        // Sensor cards: the history as a line, or with detail 24 one bar per day.
        View temp = card(1, "Temperature"), energy = card(1, "Energy today");
        has(temp, "21.5 °C");
        assertTrue(waitFor(() -> ((LineChart) temp.findViewById(R.id.Chart_ID)).getData() != null
                && ((BarChart) energy.findViewById(R.id.BarChart_ID)).getData() != null, 5000));
        // Seven history points drawn as a line; five bars in the detail-24 card, whose line chart
        // stays hidden.
        assertEquals(7, ((LineChart) temp.findViewById(R.id.Chart_ID)).getData().Entry_Count());
        assertEquals(5, ((BarChart) energy.findViewById(R.id.BarChart_ID)).getData().Entry_Count());
        assertEquals(View.GONE, energy.findViewById(R.id.Chart_ID).getVisibility());

        has(card(2, "Garden Pump"), "Garden", "Porch Light");
        has(card(2, "Home Alarm"), "Arm home");
    }

    @Test
    public void tapSendsTheCardsServiceAndTheEventUpdatesTheCards() throws Exception {
        app.connect();
        // These two taps send their cards' service calls; the switch click below sends a toggle.
        card(0, "Coffee").performClick();
        card(0, "Living").performClick();
        View lights = card(0, "Lights");
        CompoundButton pump = rowSwitch(lights, "switch.garden_pump");
        pump.performClick();
        // The row switch keeps the known state until the server's event says otherwise.
        assertFalse(pump.isChecked());
        // After the three actions the server holds: coffee maker on, living room light off, pump
        // on.
        assertTrue(stateIs("switch.coffee_maker", "on") && stateIs("light.living_room", "off") && stateIs("switch.garden_pump", "on"));
        // With a 0 ms wait, awaitCall only takes a call already recorded; the toggle went to the
        // switch domain.
        assertEquals("switch", app.server.awaitCall("toggle", 0).get("domain").getAsString());
        // The switches change only once the server's state events come back.
        assertTrue(waitFor(() -> rowSwitch(lights, "switch.coffee_maker").isChecked() && pump.isChecked()
                && !rowSwitch(lights, "light.living_room").isChecked(), 5000));
    }

    @Test
    public void thermostatAndMoreInfoActions() throws Exception {
        MainActivity a = app.connect();
        View thermo = card(1, "Living");
        MSeekArc arc = thermo.findViewById(R.id.Temp_ID);
        long t = SystemClock.uptimeMillis();
        // The touch point is 50 px above the arc's centre, at the top of the arc.
        float x = arc.getWidth() / 2f, y = arc.getHeight() / 2f - 50;
        // The top of the arc is the middle of 7..35; only the release sends it.
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Pressing alone sends nothing.
        assertTrue(app.server.calls().isEmpty());
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The top of 7..35 is (7 + 35) / 2 = 21, sent as "21.0".
        assertEquals("21.0", app.server.awaitCall("set_temperature", 5000).getAsJsonObject("service_data").get("temperature").getAsString());
        thermo.findViewById(R.id.Disable_Thermo).performClick();
        assertTrue(stateIs("climate.living_room", "off"));
        int off = a.getColor(R.color.Thermo_OFF);
        // Turning the thermostat off repaints the arc's progress in the Thermo_OFF colour.
        assertTrue(waitFor(() -> ((Paint) field(arc, "progressPaint")).getColor() == off, 5000));
        thermo.findViewById(R.id.Enable_Thermo).performClick();
        assertTrue(stateIs("climate.living_room", "heat"));

        // Hold opens the detail screen; a more-info tap too, without a service call.
        assertTrue(card(0, "Living").performLongClick());
        assertEquals("light.living_room", detailOpened(a));
        card(0, "Kitchen").findViewWithTag("light.kitchen").performClick();
        assertEquals("light.kitchen", detailOpened(a));
        thermo.performClick();
        assertEquals("climate.living_room", detailOpened(a));
        waitFor(() -> false, 300);
        // Only the three thermostat calls (set temperature, off, heat); none of the three detail
        // openings sent one.
        assertEquals(3, app.server.calls().size());
    }

    @Test
    public void stateChangedEventsUpdateEveryTabAndTheDetailScreen() {
        app.connect();
        // Registered after connect, so only events following this point are collected.
        EventBus.getDefault().register(this);
        app.server.setState("sensor.living_temperature", "23.4");
        app.server.setState("switch.tv", "off");
        app.server.setState("sensor.outdoor_humidity", "80");
        CustomGauge gauge = card(1, "Humidity").findViewById(R.id.Gauge_ID);
        // Humidity was set last, so the test waits on it and then checks the earlier changes
        // without waiting.
        assertTrue(waitFor(() -> "80 %".equals(field(gauge, "valueText")), 5000));
        assertEquals(80, field(gauge, "value"));
        has(badges(0), "23.4");
        has(card(0, "Kitchen"), "23.4 °C");
        has(card(1, "Temperature"), "23.4 °C");
        has(card(0, "Status"), "80 %");
        assertFalse(rowSwitch(card(0, "Status"), "switch.tv").isChecked());
        // The local database took the new state too.
        assertEquals("23.4", DatabaseManager.getEntityById("sensor.living_temperature").state);
        assertTrue(posted.containsAll(List.of("sensor.living_temperature", "switch.tv")));
    }

    @Test
    public void landscapeShowsShortcutsThatToggleOnLongPress() throws Exception {
        // With Screen_Mode Automatic, the orientation picks the layout; commit writes it before
        // the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("Screen_Mode", "Automatic").commit();
        MainActivity a = app.connect();
        // The portrait layout has no shortcut panel.
        assertNull(a.findViewById(R.id.Switches_ID));
        RuntimeEnvironment.setQualifiers("+land");
        // Calling onConfigurationChanged keeps the same activity, which rebuilds its layout and
        // reconnects itself.
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        assertTrue(waitFor(() -> AppHarness.tabs() == 3, 20000));
        ViewGroup switches = a.findViewById(R.id.Switches_ID), lights = a.findViewById(R.id.Lights_ID);
        assertTrue(waitFor(() -> lights.findViewWithTag("light.porch") != null, 5000));
        // The old socket's disconnect can reach the app before its service completes and start one more login cycle.
        waitFor(() -> false, 1500);
        // After the settling wait, exactly one socket must remain subscribed.
        assertTrue(waitFor(() -> app.server.subscribers() == 1, 5000));
        // The first child of the switch panel holds only the heading "Home".
        assertEquals(List.of("Home"), texts(switches.getChildAt(0)));
        has(lights, "Home", "Living room light", "Living", "Cameras", "Porch light");
        View tv = switches.findViewWithTag("switch.tv");
        ImageView img = tv.findViewById(R.id.Icon_IMG_ID);
        // switch.tv starts on, shown by the switch_on icon.
        assertEquals(R.drawable.switch_on, shadowOf(img.getDrawable()).getCreatedFromResId());
        // A long press, not a tap, toggles the shortcut.
        assertTrue(tv.performLongClick());
        assertTrue(stateIs("switch.tv", "off"));
        assertTrue(waitFor(() -> shadowOf(img.getDrawable()).getCreatedFromResId() == R.drawable.switch_off, 5000));
    }

    @Test
    public void aTabTheSystemRecreatesShowsItsViewAgain() {
        MainActivity a = app.connect();
        // As the system restores a fragment: the empty constructor, then the arguments it kept.
        Fragment restored = a.getSupportFragmentManager().getFragmentFactory().instantiate(a.getClassLoader(), HA_Lovelace_Fragment.class.getName());
        // Reuses the arguments of the adapter's tab 1, so both fragments describe the same view.
        restored.setArguments(AppHarness.adapter().getItem(1).getArguments());
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, restored).commitNow();
        // The rebuilt fragment must show the same texts as the original tab.
        assertEquals(texts(AppHarness.adapter().getItem(1).requireView()), texts(restored.requireView()));
    }

    @Test
    public void unknownTypesEntitiesAndUnavailableStates() {
        MainActivity a = app.connect();
        // A view the app doesn't fully know, shown as the app adds a tab; the shadow background off.
        MainActivity.Set_Shadow_Background(false);
        // A view with a stale badge, a missing light, an entities card mixing a missing and a
        // known entity, an empty glance, a gauge on a missing sensor and a stack with no cards.
        a.Create_New_Tab(CommonUtil.inflate("{'title':'X','badges':[{'entity':'binary_sensor.front_door'}],'cards':["
                + "{'type':'light','entity':'light.nope'},{'type':'entities','title':'Rows','entities':[{'entity':'sensor.nope'},{'entity':'switch.tv'}]},"
                + "{'type':'glance','entities':[]},{'type':'gauge','entity':'sensor.nope'},{'type':'vertical-stack'}]}", ResultResponse.Views.class));
        assertTrue(waitFor(() -> AppHarness.tabs() == 4, 5000));
        // A short settle after the tab appears, before its cards are read.
        waitFor(() -> false, 300);
        ViewGroup root = AppHarness.adapter().getItem(3).requireView().findViewById(R.id.Rel_Layout);
        // With the shadow background off, the stale door badge gets no background at all, unlike
        // the first test.
        assertEquals(0, bg(badges(3).getChildAt(0)));
        // The missing entity becomes a text row, while switch.tv keeps its normal row with its
        // icon text and name.
        assertEquals(List.of("Rows", "Entity not available: sensor.nope", "⏻", "TV"), texts(root.getChildAt(2)));
        // The placeholder appears four times, as many as the cards besides Rows.
        assertEquals(4, texts(root).stream().filter("Lovelace type not found"::equals).count());

        app.server.setState("switch.tv", "unavailable");
        app.server.setState("sensor.power", "unknown");
        // An unavailable switch is disabled rather than unchecked, and an unknown sensor shows
        // "--".
        assertTrue(waitFor(() -> !rowSwitch(card(0, "Status"), "switch.tv").isEnabled(), 5000));
        assertTrue(waitFor(() -> texts(card(0, "Power")).contains("--"), 5000));
    }
}
