/*
 * Drives the navigation drawer of a launched MainActivity and checks each screen it opens. tap
 * fires a menu item; open checks the started intent and builds that activity; edit changes
 * preferences through their change listeners, finishes the screen and hands its result back to
 * MainActivity; saved reads the preferences file the app writes. The tests cover server settings
 * and reconnect, invalid server values refused without any HTTP request, settings that survive a
 * restart, automation switches calling turn_on and turn_off, and the about and privacy screens.
 */
package com.client.smarthomeassistant;

import static com.client.smarthomeassistant.AppHarness.texts;
import static com.client.smarthomeassistant.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.ui.main.About;
import com.client.smarthomeassistant.ui.main.Automations;
import com.client.smarthomeassistant.ui.main.Menu_Preferences;
import com.client.smarthomeassistant.ui.main.PrivacyPolicyActivity;
import com.client.smarthomeassistant.ui.main.ShowDetailActivity;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The drawer menu's items, from MainActivity's own start against the HA-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * performIdentifierAction runs the item as if it were chosen from the drawer, without opening
     * the drawer view.
     */
    private static void tap(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Taps a drawer item and builds the screen MainActivity started, as the system would. */
    private static <T extends Activity> ActivityController<T> open(MainActivity main, int item, Class<T> screen) {
        tap(main, item);
        // Robolectric records started activities instead of launching them; taking the next one
        // consumes it, so each open checks only the intent from its own tap.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Building from the recorded intent gives the screen the extras MainActivity set, and
        // setup takes it through create, start and resume.
        return Robolectric.buildActivity(screen, started).setup();
    }

    private static PreferenceFragmentCompat prefs(ActivityController<? extends AppCompatActivity> screen) {
        // Preference screens host their fragment in android.R.id.content; the cast fails if that
        // container holds anything else.
        return (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Changes preferences as the user would, then closes the screen and hands MainActivity the result. */
    private static void edit(MainActivity main, ActivityController<? extends AppCompatActivity> screen, Object... keyValues) {
        // keyValues alternates key and value, such as "place", "Beach house"; an array of odd
        // length makes keyValues[i + 1] throw.
        for (int i = 0; i < keyValues.length; i += 2) {
            Preference p = prefs(screen).findPreference((String) keyValues[i]);
            Object value = keyValues[i + 1];
            // callChangeListener returns false when the screen's listener vetoes the value, so a
            // refused value fails here before it is stored.
            assertTrue(p.callChangeListener(value));
            // The value's type must match the preference kind: a String for text and list
            // preferences, a Boolean for two-state ones; anything else fails the cast.
            if (p instanceof EditTextPreference) ((EditTextPreference) p).setText((String) value);
            else if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
            else ((TwoStatePreference) p).setChecked((Boolean) value);
        }
        screen.get().finish();
        screen.pause().stop().destroy();
        // The result is not delivered by itself here, so the finished screen's result code and
        // intent are passed to MainActivity's onActivityResult directly.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void serverScreenValuesAreSavedAndReconnectUsesThem() {
        // Empty URL and token, so the launch shows no tab until the server screen's values are
        // saved.
        AppHarness.configure("", "");
        MainActivity main = app.launch();
        ActivityController<Menu_Config_Server> screen = open(main, R.id.mn_server_id, Menu_Config_Server.class);
        // The place field is filled in from HA_Place, which configure set to "Stub home".
        assertEquals("Stub home", ((EditTextPreference) prefs(screen).findPreference("place")).getText());
        edit(main, screen, "place", "Beach house", "server_name", "Beach", "internet_url", app.server.url(),
                "local_url", "http://homeassistant.local/ha", "token", AppHarness.TOKEN);
        // The place name becomes the activity title as soon as the result is received.
        assertEquals("Beach house", main.getTitle().toString());
        SharedPreferences p = saved();
        assertEquals("Beach house", p.getString("HA_Place", null));
        assertEquals("Beach", p.getString("Server_Name", null));
        assertEquals(app.server.url(), p.getString("Server_URL", null));
        assertEquals("http://homeassistant.local/ha", p.getString("Local_Server_URL", null));
        assertEquals(AppHarness.TOKEN, p.getString("Server_Token", null));

        // No tab yet: Reconnect logs in again, with the new values.
        tap(main, R.id.mn_reconnect_id);
        // Runs the main looper for up to 20 seconds while the login and the first tabs are built.
        assertTrue(waitFor(() -> AppHarness.tabs() > 0, 20000));
        // A URL without a port gets its scheme's, after the host.
        assertEquals("http://homeassistant.local:80/ha", MainActivity.HA_Get_Local_Server());
    }

    @Test
    public void invalidServerValuesAreRefusedOnReconnect() {
        AppHarness.configure("", "");
        MainActivity main = app.launch();
        // Two bad pairs in turn: the stub URL with an empty token, then a host and port with no
        // scheme and the right token.
        for (String[] bad : new String[][]{{app.server.url(), ""}, {"127.0.0.1:" + app.server.server.getPort(), AppHarness.TOKEN}}) {
            // Each round starts from the invalid-server snackbar, shown first by the launch and
            // then by the previous Reconnect.
            assertTrue(MainActivityTest.showsSnackbar(main, "Invalid HA_Server. Please configure it."));
            edit(main, open(main, R.id.mn_server_id, Menu_Config_Server.class),
                    "internet_url", bad[0], "token", bad[1]);
            // Waiting for the snackbar to go away makes the next check see a new message, not the
            // old one.
            assertTrue(waitFor(() -> MainActivityTest.snackbar(main).isEmpty(), 5000));
            tap(main, R.id.mn_reconnect_id);
        }
        assertTrue(MainActivityTest.showsSnackbar(main, "Invalid HA_Server. Please configure it."));
        // Zero requests shows that both values were refused before any connection was made.
        assertEquals(0, app.server.server.getRequestCount());
    }

    @Test
    public void settingsAreSavedOnReturnAndKeptAfterRestart() {
        MainActivity main = app.launch();
        // 96h is the value read when no time period has been saved.
        assertEquals("96h", MainActivity.Get_Time_Periods());
        ActivityController<Menu_Preferences> screen = open(main, R.id.settings_mn, Menu_Preferences.class);
        // Force Landscape takes effect at once through the result; the other two flags are checked
        // after the restart.
        edit(main, screen, "time_periods", "24h", "screen_mode", "Force Landscape", "shadow_background", false, "keep_screen_on", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals("24h", saved().getString("Time_Periods", null));
        assertFalse(saved().getBoolean("Keep_Screen_On", true));

        // Destroying and launching again makes MainActivity read every setting back from shared
        // preferences.
        app.controller.pause().stop().destroy();
        main = app.launch();
        assertEquals("24h", MainActivity.Get_Time_Periods());
        assertEquals("Force Landscape", MainActivity.Get_Screen_Mode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertFalse(MainActivity.Get_Shadow_Background());
        // Masking the window flags with FLAG_KEEP_SCREEN_ON gives zero when the flag is off.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void automationSwitchesTurnAutomationsOnAndOff() throws Exception {
        MainActivity main = app.connect();
        Automations screen = open(main, R.id.mn_automat_id, Automations.class).get();
        RecyclerView list = screen.findViewById(R.id.automation_list);
        // The list is filled after the screen starts, so the rows are polled; two are expected,
        // morning lights first, then night mode.
        assertTrue(waitFor(() -> list.getChildCount() == 2, 5000));
        View morning = list.getChildAt(0), night = list.getChildAt(1);
        assertEquals("Morning lights", texts(morning).get(0));
        // The expected second text is the server's last_changed passed through the app's own date
        // formatter, so the check does not depend on the format.
        assertEquals(CommonUtil.Get_Date_String(app.server.state("automation.morning_lights").get("last_changed").getAsString()), texts(morning).get(1));
        assertTrue(((CompoundButton) morning.findViewById(R.id.state_id)).isChecked());
        assertFalse(((CompoundButton) night.findViewById(R.id.state_id)).isChecked());

        // Each click toggles a switch: morning goes from on to off, and night from off to on.
        morning.findViewById(R.id.state_id).performClick();
        night.findViewById(R.id.state_id).performClick();
        // awaitCall waits up to 5 seconds for a service call of that name and returns its JSON,
        // whose service_data names the entity.
        assertEquals("automation.morning_lights", app.server.awaitCall("turn_off", 5000).getAsJsonObject("service_data").get("entity_id").getAsString());
        assertEquals("automation.night_mode", app.server.awaitCall("turn_on", 5000).getAsJsonObject("service_data").get("entity_id").getAsString());
        // The states stored on the server change only once the calls have arrived, so they are
        // polled.
        assertTrue(waitFor(() -> app.server.stateOf("automation.morning_lights").equals("off")
                && app.server.stateOf("automation.night_mode").equals("on"), 5000));

        // A long press starts the detail screen and passes the entity id in the "Entity" extra.
        night.performLongClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("automation.night_mode", detail.getStringExtra("Entity"));
    }

    @Test
    public void aboutAndPrivacyPolicyShowTheirText() {
        MainActivity main = app.launch();
        // texts collects only visible TextViews, so both strings must be shown on screen, not just
        // present in the layout.
        assertTrue(texts(open(main, R.id.mn_about, About.class).get().getWindow().getDecorView())
                .containsAll(Arrays.asList("Smart Home Assistant", "Version 1.0")));
        assertTrue(texts(open(main, R.id.privacyPolicyButton, PrivacyPolicyActivity.class).get().getWindow().getDecorView())
                .contains(main.getString(R.string.privacy_policy_text)));
    }
}
