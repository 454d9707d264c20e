/*
 * Tests MjpegView camera streaming in the dashboard's third tab and in ShowDetailCameraActivity,
 * with native graphics so drawn pixels can be read. setUp wraps the server's dispatcher to count
 * camera_proxy_stream requests and, once broken is set, to answer them with a hand-built multipart
 * body. A frame counts as shown when the view's centre pixel is non-zero. A stream counts as
 * stopped when no live thread named MjpegView remains.
 */
package com.client.smarthomeassistant.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.client.smarthomeassistant.AppHarness;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Cameras: picture cards stream the stand-in's MJPEG while their tab is shown; a tap opens the camera screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    @Rule
    public final AppHarness app = new AppHarness();
    /**
     * Updated on MockWebServer's dispatch thread and read by the test thread, hence atomic; broken
     * is volatile for the same reason.
     */
    private final AtomicInteger streams = new AtomicInteger();
    private volatile Buffer broken;

    @Before
    public void setUp() throws Exception {
        Dispatcher stub = app.server.server.getDispatcher();
        app.server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                // Requests other than camera streams go to the original dispatcher, kept in stub
                // before it is replaced.
                if (!r.getPath().startsWith("/api/camera_proxy_stream/")) return stub.dispatch(r);
                streams.incrementAndGet();
                // While broken is null, streams get the server's normal answer; once set, they get
                // a multipart/x-mixed-replace body split at "frame".
                return broken == null ? stub.dispatch(r) : new MockResponse()
                        .setHeader("Content-Type", "multipart/x-mixed-replace; boundary=frame").setBody(broken);
            }
        });
    }

    /**
     * Depth-first over the view tree, adding every MjpegView in child order to out.
     */
    static List<MjpegView> cameras(View v, List<MjpegView> out) {
        if (v instanceof MjpegView) out.add((MjpegView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cameras(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The colour the view draws at its centre: 0 while it has no frame. */
    static int centre(View v) {
        // Needs a laid-out view: Bitmap.createBitmap throws for a zero width or height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    static boolean showsFrame(MjpegView m, View progress) {
        // The width check comes before centre, so && keeps createBitmap from ever seeing an
        // unmeasured view.
        return AppHarness.waitFor(() -> progress.getVisibility() == View.GONE && m.getWidth() > 0 && centre(m) != 0, 10000);
    }

    static boolean streaming() {
        // Relies on the stream worker thread being named MjpegView.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MjpegView") && t.isAlive());
    }

    @Test
    public void cameraCardsStreamWhileShownAndTapOpensCameraScreen() {
        MainActivity activity = app.connect();
        // The tab's view exists before it is shown, yet the zero count proves no stream starts
        // until then.
        List<MjpegView> cams = cameras(AppHarness.adapter().getItem(2).getView(), new ArrayList<>());
        assertEquals(2, cams.size());
        assertEquals(0, streams.get());
        MainActivity.Main_viewPager.setCurrentItem(2);
        for (MjpegView m : cams) {
            assertTrue(showsFrame(m, ((View) m.getParent()).findViewById(R.id.PG_ID)));
            // Height follows the 64×48 frame aspect with integer division, e.g. width 640 gives
            // 480.
            assertEquals(m.getWidth() * 48 / 64, m.getHeight());
        }
        MainActivity.Main_viewPager.setCurrentItem(0);
        // Switching away from the tab must end every stream thread.
        assertTrue(AppHarness.waitFor(() -> !streaming(), 5000));

        ((View) cams.get(0).getParent()).performClick();
        // Robolectric records the intent without starting the activity, so the camera screen is
        // built from it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<ShowDetailCameraActivity> screen = Robolectric.buildActivity(ShowDetailCameraActivity.class, intent).setup();
        ShowDetailCameraActivity a = screen.get();
        assertEquals("Front door", ((TextView) a.findViewById(R.id.card_Tittle2)).getText().toString());
        assertTrue(showsFrame(a.viewer, a.findViewById(R.id.PG_ID2)));
        // The fab closes the screen.
        a.findViewById(R.id.fab).performClick();
        assertTrue(a.isFinishing());
        // Driving the lifecycle to destroy is what must stop the screen's stream.
        screen.pause().stop().destroy();
        assertTrue(AppHarness.waitFor(() -> !streaming(), 5000));
    }

    /** A stream the stand-in refuses (stale camera token), then one with an undecodable and a cut frame. */
    @Test
    public void refusedOrBrokenStreamLeavesNoFrame() {
        app.connect();
        Entity cam = DatabaseManager.getEntityById("camera.front_door");
        // Altering the picture path is what makes the server refuse this camera's stream.
        cam.attributes.entityPicture = cam.attributes.entityPicture.replace("c4m3r4", "stale");
        // Saved through DatabaseManager, so the detail screen opened below reads the altered path.
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).updateEntity(cam.entityId, cam);
        // A real 64×48 JPEG, whose bytes make the cut frame of the second round.
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] j = jpeg.toByteArray();
        // Round 1 gets the refused stream; round 2 gets the broken body set at the end of round 1.
        // requests copies n so the lambda can capture it.
        for (int n = 1; n <= 2; n++) {
            int requests = n;
            ActivityController<ShowDetailCameraActivity> screen = Robolectric.buildActivity(ShowDetailCameraActivity.class,
                    new Intent().putExtra("Entity", cam.entityId)).setup();
            ShowDetailCameraActivity a = screen.get();
            // Both the request reaching the server and the worker thread ending are awaited, so
            // the assertions below see the finished attempt.
            assertTrue(AppHarness.waitFor(() -> streams.get() == requests && !streaming(), 5000));
            // A short extra wait so that a late frame would have had time to draw.
            AppHarness.waitFor(() -> false, 300);
            // With no frame, the progress indicator stays up and the centre pixel is still 0.
            assertEquals(View.VISIBLE, a.findViewById(R.id.PG_ID2).getVisibility());
            assertEquals(0, centre(a.viewer));
            screen.pause().stop().destroy();
            // The first part declares 4 bytes and holds "junk", which is not a JPEG; the second
            // declares the full JPEG length but carries 4 bytes fewer, so the body ends mid-frame.
            broken = new Buffer().writeUtf8("--frame\r\nContent-Length: 4\r\n\r\njunk\r\n--frame\r\nContent-Length: " + j.length
                    + "\r\n\r\n").write(j, 0, j.length - 4);
        }
    }
}
