package com.client.smarthomeassistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.client.smarthomeassistant.stub.HaServerStub;
import com.client.smarthomeassistant.ui.main.HA_Budgets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the phone's part for the app under Robolectric: runs the HA-server stand-in on loopback, stores its URL and
 * token in the app's settings as the server screen would, launches MainActivity and runs the main looper while the
 * app's own threads (timer, login task, websocket) work. DataSyncService is bound for real: the build runs Robolectric
 * with robolectric.bindRealServices, so bindService creates the service and hands MainActivity its binder.
 * A JUnit rule: the stand-in runs for the length of each test.
 */
public class AppHarness extends ExternalResource {
    public static final String TOKEN = "stub-token";
    public final HaServerStub server = new HaServerStub(TOKEN);
    public ActivityController<MainActivity> controller;

    @Override
    protected void before() throws IOException {
        // The phone's clock shows today (Robolectric's starts at 1970), as the dashboard's 3-hour age rule needs.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server.start();
    }

    public static void configure(String url, String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("HA_Place", "Stub home").putString("Server_URL", url).putString("Server_Token", token).commit();
    }

    /** Launches MainActivity with the settings stored so far. */
    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Configures the stand-in, launches the app and waits until it shows its tabs. */
    public MainActivity connect() {
        configure(server.url(), TOKEN);
        MainActivity activity = launch();
        if (!waitFor(() -> tabs() > 0, 20000)) throw new AssertionError("the app showed no tab");
        waitFor(() -> false, 300);
        return activity;
    }

    public static HA_Budgets adapter() {
        return (HA_Budgets) MainActivity.Main_viewPager.getAdapter();
    }

    public static int tabs() {
        return MainActivity.Main_viewPager == null || adapter() == null ? 0 : adapter().getCount();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The texts of the visible TextViews under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Override
    protected void after() {
        if (controller != null) controller.pause().stop().destroy();
        waitFor(() -> false, 100);
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
