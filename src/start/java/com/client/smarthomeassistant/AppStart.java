/*
 * Runs the app under Robolectric on a fixed xhdpi phone-sized screen against the stub HA server.
 * It prints each tab's title and, for each card in its Rel_Layout, the visible texts joined by
 * bars. It then renders the whole window into a PNG under target. Native graphics mode is what
 * lets the decor view draw real pixels into the bitmap.
 */
package com.client.smarthomeassistant;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app against the HA-server stand-in, printing each tab and card and saving a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void start() throws Exception {
        MainActivity activity = app.connect();
        System.out.println("HA-server stand-in at " + app.server.url());
        for (int tab = 0; tab < AppHarness.tabs(); tab++) {
            System.out.println("Tab " + (tab + 1) + ": " + AppHarness.adapter().getPageTitle(tab));
            ViewGroup cards = AppHarness.adapter().getItem(tab).requireView().findViewById(R.id.Rel_Layout);
            for (int i = 0; i < cards.getChildCount(); i++)
                System.out.println("    " + String.join(" | ", AppHarness.texts(cards.getChildAt(i))));
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view's size comes from the configured qualifiers: 411x891 dp at xhdpi (2x) is
        // 822x1782 pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
    }
}
