/*
 * Draws a live MJPEG camera feed. startStream starts one worker thread that opens the HTTP
 * connection, splits the multipart body into JPEG parts and posts each decoded bitmap to the UI
 * thread, where Show_Frame stores it and onDraw paints it. stopStream clears Worker and
 * disconnects. The worker compares Worker with itself at each step, so a stopped thread quits
 * without posting frames. Optional pinch zoom and drag pan transform the drawing, clamped to the
 * frame's edges, and Adjust_Height sizes the view to the frame's aspect ratio.
 */
package com.client.smarthomeassistant.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;

import com.client.smarthomeassistant.MainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows an MJPEG (multipart/x-mixed-replace) stream read over HTTP on its own thread.
 * MODE_BEST_FIT keeps the frame's aspect ratio inside the view; any other mode stretches it.
 */
public class MjpegView extends View {

    public static final int MODE_BEST_FIT = 4;
    private String Entity_ID;
    private int Mode = MODE_BEST_FIT;
    private boolean Pinch_Zoom_And_Pan;
    private boolean Adjust_Height;
    private String Url;
    private ProgressBar Progress;
    /**
     * Marks the one live reading thread, and null means stopped; volatile so the loop sees
     * stopStream's change without locking.
     */
    private volatile Thread Worker;
    /**
     * The worker sets this under the view's lock and stopStream takes it, so a stop that races the
     * connect either finds the connection or makes the worker return before storing it.
     */
    private volatile HttpURLConnection Connection;
    private Bitmap Frame;
    private final Paint Frame_Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector Scale_Detector;
    /**
     * NaN in Last_X means there is no previous touch point, so the next move starts a drag instead
     * of jumping the pan.
     */
    private float Zoom = 1f, Pan_X, Pan_Y, Last_X = Float.NaN, Last_Y;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Scale_Detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom stays between 1x and 5x; for example, at 4x a pinch factor of 1.5 gives 6,
                // which is clamped to 5.
                Zoom = Math.max(1f, Math.min(5f, Zoom * detector.getScaleFactor()));
                Clamp_Pan();
                invalidate();
                return true;
            }
        });
    }

    public void setEntity(String entity) { Entity_ID = entity; }

    public void setMode(int mode) { Mode = mode; invalidate(); }

    public void setSupportPinchZoomAndPan(boolean enable) { Pinch_Zoom_And_Pan = enable; }

    public void setAdjustHeight(boolean adjust) { Adjust_Height = adjust; requestLayout(); }

    public void setUrl(String url) { Url = url; }

    public void setProgressBar(ProgressBar pb) { Progress = pb; }

    public void startStream() {
        // A call while a thread runs, or with no URL, does nothing; the URL is copied, so a later
        // setUrl does not affect this stream.
        if (Worker != null || Url == null) return;
        final String url = Url;
        Worker = new Thread(() -> Stream_Loop(url), "MjpegView");
        Worker.start();
    }

    public synchronized void stopStream() {
        // Cleared under the lock, so Stream_Loop either sees this before it stores its connection
        // and returns, or has already stored it and the connection is disconnected here.
        Worker = null;
        final HttpURLConnection c = Connection;
        Connection = null;
        // Closing the socket unblocks the reader; done off the UI thread because it may write (TLS).
        if (c != null) new Thread(c::disconnect).start();
    }

    private void Stream_Loop(String url) {
        Thread me = Thread.currentThread();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            synchronized (this) {
                // stopStream ran between opening the connection and here, so the worker returns
                // without publishing the connection, and finally disconnects it.
                if (Worker != me) return;
                Connection = c;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            while (Worker == me) {
                // Part headers: a boundary line and header lines up to the blank line.
                int length = -1;
                boolean header = false;
                String line;
                // Blank lines before any header, such as the line break that ends the previous
                // part, are skipped; the first blank line after a header ends the part's headers.
                while ((line = Read_Line(in)) != null) {
                    if (line.isEmpty()) {
                        if (header) break;
                        continue;
                    }
                    header = true;
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                }
                // The stream ended while headers were being read, so there is no further frame.
                if (line == null) break;
                byte[] jpeg;
                if (length >= 0) {
                    jpeg = new byte[length];
                    // readFully throws EOFException if the stream ends in the middle of a frame,
                    // which ends the loop through the catch.
                    in.readFully(jpeg);
                } else {
                    jpeg = Read_Jpeg(in);
                    if (jpeg == null) break;
                }
                Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // A frame that fails to decode is dropped, and a frame decoded after stopStream is
                // not posted.
                if (b != null && Worker == me) post(() -> Show_Frame(b));
            }
        } catch (Exception ex) {
            MainActivity.Show_Debug("MjpegView", "Stream ended [" + Entity_ID + "]: " + ex);
        } finally {
            if (c != null) c.disconnect();
            // Clears only its own slot, so a worker started by a later startStream is left
            // running.
            if (Worker == me) Worker = null;
        }
    }

    private static String Read_Line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') sb.append((char) b);
        }
        // Returns null only at end of stream with nothing read; a last line without a newline is
        // still returned, and CR bytes are dropped.
        return (b == -1 && sb.length() == 0) ? null : sb.toString();
    }

    // Without Content-Length: from the JPEG start marker (FF D8) to the end marker (FF D9).
    private static byte[] Read_Jpeg(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int prev = -1, b;
        while ((b = in.read()) != -1) {
            // Bytes before the first FF D8 pair are skipped, while prev keeps the last byte so the
            // pair is recognised.
            if (out.size() == 0 && !(prev == 0xFF && b == 0xD8)) {
                prev = b;
                continue;
            }
            // The marker's FF was only kept in prev and never written, so it is added before the
            // D8.
            if (out.size() == 0) out.write(0xFF);
            out.write(b);
            // Ends at the first FF D9 after the start marker; for example, FF D8 FF D9 returns
            // those four bytes.
            if (prev == 0xFF && b == 0xD9 && out.size() > 2) return out.toByteArray();
            prev = b;
        }
        // The stream ended before a complete image, so null is returned and the loop stops.
        return null;
    }

    private void Show_Frame(Bitmap b) {
        // Layout is requested only when the frame size changes, so a new frame of the same size
        // only redraws.
        boolean resized = Frame == null || Frame.getWidth() != b.getWidth() || Frame.getHeight() != b.getHeight();
        Frame = b;
        // setProgressBar must be called before frames arrive; the bar is hidden at the first
        // frame.
        Progress.setVisibility(View.GONE);
        if (Adjust_Height && resized) requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (Adjust_Height && Frame != null) {
            int width = getMeasuredWidth();
            // The height follows the frame's ratio at the measured width: a width of 1080 and a
            // 640x480 frame give 1080*480/640 = 810.
            setMeasuredDimension(width, width * Frame.getHeight() / Frame.getWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Frame == null) return;
        float vw = getWidth(), vh = getHeight(), fw = Frame.getWidth(), fh = Frame.getHeight();
        RectF dst = new RectF(0, 0, vw, vh);
        if (Mode == MODE_BEST_FIT) {
            // Best fit scales by the smaller ratio and centres the frame: a 1000x500 view and a
            // 640x480 frame give s ≈ 1.042, so the frame is drawn about 667x500, starting near x =
            // 167.
            float s = Math.min(vw / fw, vh / fh);
            dst.set((vw - fw * s) / 2, (vh - fh * s) / 2, (vw + fw * s) / 2, (vh + fh * s) / 2);
        }
        canvas.save();
        // The clip keeps the zoomed frame inside the view's bounds.
        canvas.clipRect(0, 0, vw, vh);
        canvas.translate(Pan_X, Pan_Y);
        // Zoom is around the view's centre and is applied after the pan translation.
        canvas.scale(Zoom, Zoom, vw / 2, vh / 2);
        canvas.drawBitmap(Frame, null, dst, Frame_Paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With zoom and pan turned off, touches go to the default View handling.
        if (!Pinch_Zoom_And_Pan) return super.onTouchEvent(e);
        Scale_Detector.onTouchEvent(e);
        // While two fingers pinch, the last point is forgotten, so the pan does not jump when one
        // finger lifts.
        if (e.getPointerCount() > 1) {
            Last_X = Float.NaN;
        } else {
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !Float.isNaN(Last_X)) {
                Pan_X += e.getX() - Last_X;
                Pan_Y += e.getY() - Last_Y;
                Clamp_Pan();
                invalidate();
            }
            Last_X = e.getX();
            Last_Y = e.getY();
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    // The zoomed frame can move until its edge reaches the view's edge.
    private void Clamp_Pan() {
        // A zoom of 2 on a view 1000 wide allows the pan to move between -500 and +500.
        float mx = (Zoom - 1f) * getWidth() / 2, my = (Zoom - 1f) * getHeight() / 2;
        Pan_X = Math.max(-mx, Math.min(mx, Pan_X));
        Pan_Y = Math.max(-my, Math.min(my, Pan_Y));
    }
}
