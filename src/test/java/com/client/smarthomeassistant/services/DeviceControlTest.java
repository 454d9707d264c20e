/*
 * Exercises the device-controls service SmartHA_Device_Control and DataSyncService's websocket,
 * after app.connect() has run the app's own start against the test server. collect subscribes to a
 * Flow.Publisher and renders each Control as text so whole lists can be compared. Its list keeps
 * growing when a publisher emits later, which the toggle test reads at index 3. The websocket
 * tests judge whether a socket is open from the server's subscriber count.
 */
package com.client.smarthomeassistant.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.service.controls.Control;
import android.service.controls.actions.BooleanAction;
import android.service.controls.actions.ControlAction;
import android.service.controls.templates.ToggleTemplate;

import com.client.smarthomeassistant.AppHarness;
import com.client.smarthomeassistant.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Flow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Device controls and the terminate broadcast, after the app's own start against the HA-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Before
    public void setUp() throws Exception {
        app.connect();
    }

    /** Each control as "id deviceType", plus " on"/" off" for a toggle; "done" on completion. */
    static List<String> collect(Flow.Publisher<Control> publisher) {
        List<String> out = new ArrayList<>();
        publisher.subscribe(new Flow.Subscriber<Control>() {
            public void onSubscribe(Flow.Subscription s) {
                // Unbounded demand, so the publisher is never held back waiting for further
                // requests.
                s.request(Long.MAX_VALUE);
            }

            public void onNext(Control c) {
                // Only toggle templates add " on" or " off", from isChecked.
                String toggle = c.getControlTemplate() instanceof ToggleTemplate ? ((ToggleTemplate) c.getControlTemplate()).isChecked() ? " on" : " off" : "";
                out.add(c.getControlId() + " " + c.getDeviceType() + toggle);
            }

            public void onError(Throwable t) {
                out.add("error " + t);
            }

            public void onComplete() {
                out.add("done");
            }
        });
        // The subscriber keeps appending to this same list after it is returned, so callers also
        // see controls published later.
        return out;
    }

    @Test
    public void listsAndTogglesTheDashboardsLightsAndSwitches() throws Exception {
        SmartHA_Device_Control service = Robolectric.buildService(SmartHA_Device_Control.class).create().get();
        // Each entry is the control id followed by Control.getDeviceType(); lights come before
        // switches, and "done" shows the publisher completed.
        assertEquals(Arrays.asList("light.living_room 13", "light.kitchen 13", "light.bedroom 13", "light.porch 13",
                "switch.coffee_maker 21", "switch.garden_pump 21", "switch.tv 21", "done"), collect(service.createPublisherForAllAvailable()));

        List<String> controls = collect(service.createPublisherFor(Arrays.asList("switch.coffee_maker", "light.living_room")));
        // The output lists the light first, although the switch was requested first.
        assertEquals(Arrays.asList("light.living_room 13 on", "switch.coffee_maker 21 off"), controls);

        List<Object> answers = new ArrayList<>();
        // The light is on already: asking for on keeps it on.
        service.performControlAction("light.living_room", new BooleanAction("light.living_room", true), answers::add);
        // awaitCall blocks up to 5 s until the server records a turn_on service call.
        assertNotNull(app.server.awaitCall("turn_on", 5000));
        assertEquals("on", app.server.stateOf("light.living_room"));
        service.performControlAction("light.living_room", new BooleanAction("light.living_room", false), answers::add);
        assertEquals(Arrays.asList(ControlAction.RESPONSE_OK, ControlAction.RESPONSE_OK), answers);
        // The per-id publisher is still live: after the two actions, its fourth entry is the light
        // reported off.
        assertEquals("light.living_room 13 off", controls.get(3));
        assertNotNull(app.server.awaitCall("turn_off", 5000));
        // The local database learns the new state only through the server's event, so this is
        // polled.
        assertTrue(AppHarness.waitFor(() -> "off".equals(DatabaseManager.getEntityById("light.living_room").state), 5000));
        // Exactly the turn_on and turn_off calls: one per action, with no repeats.
        assertEquals(2, app.server.calls().size());
        assertEquals("off", app.server.stateOf("light.living_room"));
    }

    @Test
    public void aStoppedWebsocketsLateFailureLeavesTheNewOneRunning() {
        // Waits until the app's own socket has subscribed, so the count starts at 1.
        assertTrue(AppHarness.waitFor(() -> app.server.subscribers() == 1, 5000));
        DataSyncService service = MainActivity.mService;
        // OkHttp reports a socket's failure under the socket's lock: holding it, the old socket reports only after the
        // new one has started.
        synchronized (ReflectionHelpers.<Object>getField(service, "mWebSocket")) {
            // Stopping and starting again inside the lock makes the old socket's failure arrive
            // only after the new socket is running.
            service.stopWebSocket();
            service.startWebSocket(app.server.url().replace("http", "ws") + "/api/websocket", AppHarness.TOKEN);
        }
        // The app's own reconnect after a disconnect would wait 5 s.
        AppHarness.waitFor(() -> false, 1500);
        // 1.5 s is long enough for the old socket's late failure to arrive but short of the app's
        // 5 s reconnect, so a running socket here is the new one, not a reconnect.
        assertTrue(service.isWebSocketRunning());
        assertEquals(1, app.server.subscribers());
    }

    @Test
    public void terminateBroadcastClosesTheWebsocket() {
        assertTrue(AppHarness.waitFor(() -> app.server.subscribers() == 1, 5000));
        Context context = RuntimeEnvironment.getApplication();
        // An explicit intent aimed at the receiver class, as the app's own terminate action would
        // send.
        context.sendBroadcast(new Intent(context, DataSyncService.TerminateConnectionReceiver.class));
        // The server losing its only subscriber shows the socket was closed.
        assertTrue(AppHarness.waitFor(() -> app.server.subscribers() == 0, 5000));
    }
}
