/*
 * Checks MainActivity's start-up against the stub HA server. A good configuration loads entities,
 * subscribes once and shows one titled tab per view, capped at three. A bad URL or token ends in a
 * snackbar instead. The snackbar helpers poll the main looper through AppHarness.waitFor, so
 * messages posted from the app's own threads become visible.
 */
package com.client.smarthomeassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.client.smarthomeassistant.services.DatabaseManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and connect, and the free version's tab limit: from MainActivity's own start against the HA-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Reads the snackbar's text view by id and returns an empty string when no snackbar is shown,
     * so callers can compare without a null check.
     */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Prefix match, so the snackbar text only has to start with the message; gives up after 10
     * seconds.
     */
    static boolean showsSnackbar(Activity activity, String message) {
        return AppHarness.waitFor(() -> snackbar(activity).startsWith(message), 10000);
    }

    @Test
    public void connectsAndShowsOneTabPerView() {
        app.connect();
        assertNotNull(DatabaseManager.getEntityById("light.living_room"));
        // Exactly one subscriber on the server means the app opened a single event subscription
        // after connecting.
        assertTrue(AppHarness.waitFor(() -> app.server.subscribers() == 1, 5000));
        assertEquals("Home", AppHarness.adapter().getPageTitle(0));
        assertEquals("Climate", AppHarness.adapter().getPageTitle(1));
        assertEquals("Cameras", AppHarness.adapter().getPageTitle(2));
    }

    @Test
    public void freeVersionShowsOnlyThreeTabs() {
        MainActivity activity = app.connect();
        assertTrue(showsSnackbar(activity, "Sorry... Only three tabs in free version."));
        // The tab count stays at three after the limit message.
        assertEquals(3, AppHarness.tabs());
    }

    @Test
    public void invalidServerSettingsAreRefused() {
        AppHarness.configure(app.server.url(), "");
        MainActivity activity = app.launch();
        assertTrue(showsSnackbar(activity, "Invalid HA_Server. Please configure it."));
        app.controller.pause().stop().destroy();

        // A URL with a non-HTTP scheme is refused too; the zero request count below covers both
        // refused launches.
        AppHarness.configure("ftp://127.0.0.1:1", AppHarness.TOKEN);
        activity = app.launch();
        assertTrue(showsSnackbar(activity, "Invalid HA_Server. Please configure it."));
        assertEquals(0, app.server.server.getRequestCount());
    }

    @Test
    public void refusedLoginsOfferRetry() {
        AppHarness.configure(app.server.url(), "wrong");
        MainActivity activity = app.launch();
        // A refused token gives a snackbar whose action is RETRY, and no tab is built.
        assertTrue(showsSnackbar(activity, "Invalid Password"));
        assertEquals("RETRY", ((TextView) activity.findViewById(R.id.snackbar_action)).getText().toString());
        assertEquals(0, AppHarness.tabs());
        app.controller.pause().stop().destroy();

        AppHarness.configure(app.server.url() + "/missing", AppHarness.TOKEN);
        MainActivity other = app.launch();
        // Exact match here, since the configure-prompt message starts with the same words.
        assertTrue(AppHarness.waitFor(() -> snackbar(other).equals("Invalid HA_Server"), 10000));
        assertEquals(0, AppHarness.tabs());
    }
}
