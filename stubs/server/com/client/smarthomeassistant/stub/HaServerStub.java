// Stands in for the HA server (REST states/history, camera MJPEG, websocket API) on loopback, for tests and the start runner.
package com.client.smarthomeassistant.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class HaServerStub {
    static final String HA_VERSION = "2023.12.4";
    static final int FRAMES = 50, FRAME_MS = 200;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter IN = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendPattern("[XXX][XX]").toFormatter();

    public final MockWebServer server = new MockWebServer();
    private final String token;
    // Entity objects are never changed once stored: an update stores a new copy, so they can be shared with history and replies.
    private final Map<String, JsonObject> entities = new LinkedHashMap<>();
    private final List<JsonObject> history = new ArrayList<>();
    private final JsonArray views;
    private final List<JsonObject> calls = new ArrayList<>();
    private final Map<WebSocket, Integer> subscribers = new ConcurrentHashMap<>();
    private static final byte[][] JPEGS = Make_Frames();
    private long lastUs;

    public HaServerStub(String token) {
        this.token = token;
        JsonObject data;
        try (Reader r = new InputStreamReader(HaServerStub.class.getResourceAsStream("/ha_stub_data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The loaded states date from a second before the start, so a history request in whole seconds holds them at once.
        long now = Now_Us() - 1000000;
        for (JsonElement el : data.getAsJsonArray("entities")) {
            JsonObject e = el.getAsJsonObject();
            JsonElement fc = e.getAsJsonObject("attributes").get("forecast");
            if (fc != null)
                for (JsonElement f : fc.getAsJsonArray())
                    f.getAsJsonObject().addProperty("datetime", iso(now + f.getAsJsonObject().remove("days_ahead").getAsLong() * 86400000000L));
            Stamp(e, now, true, Context());
            entities.put(e.get("entity_id").getAsString(), e);
        }
        for (JsonElement el : data.getAsJsonArray("history")) {
            JsonObject h = el.getAsJsonObject();
            JsonObject s = entities.get(h.get("entity_id").getAsString()).deepCopy();
            s.addProperty("state", h.get("state").getAsString());
            Stamp(s, now - (long) (h.get("hours_ago").getAsDouble() * 3600000000L), true, Context());
            history.add(s);
        }
        history.sort(Comparator.comparingLong(HaServerStub::Updated));
        // An entity still in the state of its last past entry keeps that entry's time; otherwise it changed at load.
        Map<String, JsonObject> last = new LinkedHashMap<>();
        for (JsonObject s : history) last.put(s.get("entity_id").getAsString(), s);
        for (JsonObject e : entities.values()) {
            JsonObject s = last.get(e.get("entity_id").getAsString());
            if (s != null && s.get("state").equals(e.get("state"))) {
                e.add("last_changed", s.get("last_changed"));
                e.add("last_updated", s.get("last_updated"));
            } else history.add(e);
        }
        views = data.getAsJsonArray("views");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return Handle(request);
            }
        });
    }

    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The current entity JSON (a copy), or null. */
    public synchronized JsonObject state(String entityId) {
        JsonObject e = entities.get(entityId);
        return e == null ? null : e.deepCopy();
    }

    public synchronized String stateOf(String entityId) {
        return entities.get(entityId).get("state").getAsString();
    }

    /** Every call_service message received so far: {"id","type","domain","service","service_data"}. */
    public List<JsonObject> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Waits for a call_service message with this service name; null after the timeout. */
    public JsonObject awaitCall(String service, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (calls) {
            while (true) {
                for (JsonObject c : calls)
                    if (service.equals(c.get("service").getAsString())) return c;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                calls.wait(left);
            }
        }
    }

    /** Websockets currently subscribed to state_changed. */
    public int subscribers() {
        return subscribers.size();
    }

    /** Changes an existing entity's state as a device would, and broadcasts state_changed. */
    public synchronized void setState(String entityId, String state) {
        JsonObject old = entities.get(entityId), e = old.deepCopy();
        e.addProperty("state", state);
        Put(old, e, Context());
    }

    /** Sets attributes of an existing entity (e.g. a tracker's latitude/longitude) as a device would, and broadcasts state_changed. */
    public synchronized void setAttributes(String entityId, JsonObject attributes) {
        JsonObject old = entities.get(entityId), e = old.deepCopy();
        for (Map.Entry<String, JsonElement> a : attributes.entrySet()) e.getAsJsonObject("attributes").add(a.getKey(), a.getValue());
        Put(old, e, Context());
    }

    private MockResponse Handle(RecordedRequest r) {
        HttpUrl u = r.getRequestUrl();
        List<String> p = u.pathSegments();
        String path = u.encodedPath();
        if (path.equals("/api/websocket"))
            return new MockResponse().withWebSocketUpgrade(new Ws());
        if (p.size() == 3 && p.get(0).equals("api") && p.get(1).startsWith("camera_proxy"))
            return Camera(r, p.get(2), p.get(1).equals("camera_proxy_stream"));
        boolean hist = path.startsWith("/api/history/period");
        // The HTTP method is never checked, so a POST to a states path returns the same reply as a
        // GET, whereas the real API sets the entity's state on a POST to /api/states/<entity_id>.
        if (!hist && !path.equals("/api/states") && !(p.size() == 3 && path.startsWith("/api/states/")))
            return Text(404, "404: Not Found");
        if (!("Bearer " + token).equals(r.getHeader("Authorization")))
            return Text(401, "401: Unauthorized");
        synchronized (this) {
            if (hist)
                return History(u, p.size() > 3 ? p.get(3) : null);
            if (p.size() == 2)
                return Json(200, GSON.toJsonTree(entities.values()));
            JsonObject e = entities.get(p.get(2));
            return e == null ? Json(404, Obj("message", "Entity not found.")) : Json(200, e);
        }
    }

    /** The states of each filtered entity within [start, end], led by the state it had at start (as the real server does). */
    private MockResponse History(HttpUrl u, String startParam) {
        long start, end;
        // Query options such as minimal_response, no_attributes and significant_changes_only are
        // ignored, so every stored state comes back with full attributes; the real history API
        // honours them.
        String endParam = u.queryParameter("end_time"), ids = u.queryParameter("filter_entity_id");
        try {
            end = endParam == null ? Now_Us() : Parse_TS(endParam.replace(' ', '+'));
            start = startParam == null ? end - 86400000000L : Parse_TS(startParam.replace(' ', '+'));
        } catch (RuntimeException ex) {
            return Json(400, Obj("message", "Invalid datetime"));
        }
        JsonArray out = new JsonArray();
        if (ids != null)
            for (String id : ids.split(",")) {
                List<JsonObject> list = new ArrayList<>();
                JsonObject before = null;
                for (JsonObject s : history) {
                    if (!s.get("entity_id").getAsString().equals(id.trim())) continue;
                    long t = Updated(s);
                    if (t < start) before = s;
                    else if (t <= end) list.add(s);
                }
                if (before != null) {
                    before = before.deepCopy();
                    before.addProperty("last_changed", iso(start));
                    before.addProperty("last_updated", iso(start));
                    list.add(0, before);
                }
                if (!list.isEmpty()) out.add(GSON.toJsonTree(list));
            }
        return Json(200, out);
    }

    /** One JPEG, or an MJPEG stream of FRAMES frames at 1000/FRAME_MS frames per second (ends early when the client leaves). */
    private MockResponse Camera(RecordedRequest r, String id, boolean stream) {
        JsonObject e;
        synchronized (this) {
            e = entities.get(id);
        }
        if (e == null) return Text(404, "404: Not Found");
        JsonElement camToken = e.getAsJsonObject("attributes").get("access_token");
        // Only the token query parameter is accepted; the real camera proxy also lets in a request
        // authenticated with a bearer header.
        if (camToken == null || !camToken.getAsString().equals(r.getRequestUrl().queryParameter("token")))
            return Text(401, "401: Unauthorized");
        if (!stream)
            return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(JPEGS[0]));
        Buffer b = new Buffer();
        // The stream ends after FRAMES parts, ten seconds at 50 parts of 200 ms, whereas the real
        // MJPEG stream keeps going until the client disconnects.
        for (int i = 0; i < FRAMES; i++) {
            byte[] j = JPEGS[i % JPEGS.length];
            b.writeUtf8("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n").write(j).writeUtf8("\r\n");
        }
        // Every part has the same size, so throttling by one part per period paces the frames.
        return new MockResponse().setHeader("Content-Type", "multipart/x-mixed-replace; boundary=frame")
                .setBody(b).throttleBody(b.size() / FRAMES, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private class Ws extends WebSocketListener {
        boolean authed;

        @Override
        public void onOpen(WebSocket ws, Response response) {
            Send(ws, Obj("type", "auth_required", "ha_version", HA_VERSION));
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            String type = m.has("type") ? m.get("type").getAsString() : "";
            if (!authed) {
                authed = type.equals("auth") && m.has("access_token") && token.equals(m.get("access_token").getAsString());
                if (authed) {
                    Send(ws, Obj("type", "auth_ok", "ha_version", HA_VERSION));
                } else {
                    Send(ws, Obj("type", "auth_invalid", "message", "Invalid access token or password"));
                    ws.close(1000, null);
                }
                return;
            }
            JsonElement id = m.get("id");
            // Message ids are not checked for increase, and ping and unsubscribe_events get
            // unknown_command; the real server rejects a reused id, answers ping with pong and can
            // drop a subscription.
            switch (type) {
                case "subscribe_events":
                    // One subscription id is kept per socket and event_type is ignored, so a
                    // second subscribe replaces the first and only state_changed is ever sent; the
                    // real server keeps each subscription and can deliver other event types.
                    subscribers.put(ws, id.getAsInt());
                    Send(ws, Result(id, JsonNull.INSTANCE));
                    break;
                case "lovelace/config":
                    Send(ws, Result(id, Obj("views", views)));
                    break;
                case "call_service":
                    Call_Service(ws, m);
                    break;
                default:
                    Send(ws, Error(id, "unknown_command", "Unknown command."));
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            subscribers.remove(ws);
            ws.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            subscribers.remove(ws);
        }
    }

    private void Call_Service(WebSocket ws, JsonObject m) {
        String domain = m.get("domain").getAsString(), service = m.get("service").getAsString();
        // Targets are read only from service_data.entity_id; the real server also takes them from
        // a target object, which is ignored here.
        JsonObject data = m.has("service_data") ? m.getAsJsonObject("service_data") : new JsonObject();
        synchronized (calls) {
            calls.add(m);
            calls.notifyAll();
        }
        JsonObject ctx = Context();
        // found starts true, so a call with no entity_id succeeds for any service name, and Apply
        // matches services by name alone, whatever the domain; the real server looks each service
        // up by domain and name and reports an unknown one even without targets.
        boolean found = true;
        JsonElement ids = data.get("entity_id");
        synchronized (this) {
            if (ids != null)
                for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : List.of(ids))
                    found &= Apply(id.getAsString(), service, data, ctx);
        }
        Send(ws, found ? Result(m.get("id"), Obj("context", ctx))
                : Error(m.get("id"), "not_found", "Service " + domain + "." + service + " not found."));
    }

    /** Runs a service on one entity; false when the service is unknown. An unknown entity is ignored, as the real server does. */
    private boolean Apply(String id, String service, JsonObject d, JsonObject ctx) {
        JsonObject old = entities.get(id);
        if (old == null) return true;
        JsonObject e = old.deepCopy(), a = e.getAsJsonObject("attributes");
        String st = old.get("state").getAsString();
        if (service.equals("toggle")) service = st.equals("off") ? "turn_on" : "turn_off";
        switch (service) {
            case "turn_on":
                if (id.startsWith("climate.")) {
                    if (st.equals("off")) {
                        st = "heat";
                        for (JsonElement mode : a.getAsJsonArray("hvac_modes"))
                            if (!mode.getAsString().equals("off")) { st = mode.getAsString(); break; }
                    }
                } else st = "on";
                if (d.has("brightness")) {
                    int b = d.get("brightness").getAsBigDecimal().intValue();
                    a.addProperty("brightness", b);
                    if (b == 0) st = "off";
                }
                if (d.has("rgb_color")) a.add("rgb_color", d.get("rgb_color"));
                break;
            case "turn_off": st = "off"; break;
            case "set_temperature": a.addProperty("temperature", d.get("temperature").getAsBigDecimal()); break;
            case "start": case "clean_spot": st = "cleaning"; break;
            case "stop": st = "idle"; break;
            case "return_to_base": st = "returning"; break;
            case "locate": break;
            case "alarm_disarm": st = "disarmed"; break;
            default:
                if (!service.startsWith("alarm_arm_")) return false;
                st = "armed_" + service.substring(10);
        }
        e.addProperty("state", st);
        Put(old, e, ctx);
        return true;
    }

    /** Stores a changed entity, records it in the history and sends state_changed to every subscriber. */
    private void Put(JsonObject old, JsonObject e, JsonObject ctx) {
        boolean changed = !old.get("state").equals(e.get("state"));
        if (!changed && old.get("attributes").equals(e.get("attributes"))) return;
        lastUs = Math.max(Now_Us(), lastUs + 1);
        Stamp(e, lastUs, changed, ctx);
        String id = e.get("entity_id").getAsString();
        entities.put(id, e);
        history.add(e);
        JsonObject event = Obj("event_type", "state_changed", "data", Obj("entity_id", id, "old_state", old, "new_state", e),
                "origin", "LOCAL", "time_fired", e.get("last_updated"), "context", ctx);
        for (Map.Entry<WebSocket, Integer> s : subscribers.entrySet())
            Send(s.getKey(), Obj("id", s.getValue(), "type", "event", "event", event));
    }

    private static void Stamp(JsonObject e, long t, boolean changed, JsonObject ctx) {
        if (changed) e.addProperty("last_changed", iso(t));
        e.addProperty("last_updated", iso(t));
        e.add("context", ctx);
    }

    private static JsonObject Context() {
        return Obj("id", UUID.randomUUID().toString().replace("-", ""), "parent_id", null, "user_id", null);
    }

    private static JsonObject Result(JsonElement id, JsonElement result) {
        return Obj("id", id, "type", "result", "success", true, "result", result);
    }

    private static JsonObject Error(JsonElement id, String code, String message) {
        return Obj("id", id, "type", "result", "success", false, "error", Obj("code", code, "message", message));
    }

    private static JsonObject Obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static void Send(WebSocket ws, JsonObject msg) {
        ws.send(GSON.toJson(msg));
    }

    private static MockResponse Json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }

    private static MockResponse Text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(body);
    }

    static long Now_Us() {
        return Us(Instant.now());
    }

    private static long Us(Instant i) {
        return i.getEpochSecond() * 1000000 + i.getNano() / 1000;
    }

    /** Microseconds since the epoch -> "2024-05-01T10:00:00.123456+00:00". */
    static String iso(long us) {
        return OUT.format(Instant.ofEpochSecond(0, us * 1000));
    }

    /** ISO timestamp with "+00:00", "+0000", "Z" or no offset (UTC), with or without fractional seconds -> microseconds. */
    static long Parse_TS(String s) {
        TemporalAccessor t = IN.parseBest(s.trim(), OffsetDateTime::from, LocalDateTime::from);
        return Us(t instanceof OffsetDateTime ? ((OffsetDateTime) t).toInstant() : ((LocalDateTime) t).toInstant(ZoneOffset.UTC));
    }

    private static long Updated(JsonObject s) {
        return Parse_TS(s.get("last_updated").getAsString());
    }

    /** Ten 64x48 solid-colour JPEGs of different hues, each padded with a comment segment after APP0 to one common size. */
    private static byte[][] Make_Frames() {
        byte[][] f = new byte[10][];
        int max = 0;
        try {
            for (int i = 0; i < f.length; i++) {
                BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB(i / 10f, 0.7f, 0.9f);
                for (int y = 0; y < 48; y++)
                    for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", o);
                f[i] = o.toByteArray();
                max = Math.max(max, f[i].length);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int i = 0; i < f.length; i++) {
            byte[] j = f[i], p = new byte[max + 4];
            int pad = p.length - j.length, at = 4 + ((j[4] & 255) << 8 | (j[5] & 255));
            System.arraycopy(j, 0, p, 0, at);
            p[at] = (byte) 0xFF;
            p[at + 1] = (byte) 0xFE;
            p[at + 2] = (byte) ((pad - 2) >> 8);
            p[at + 3] = (byte) (pad - 2);
            System.arraycopy(j, at, p, at + pad, j.length - at);
            f[i] = p;
        }
        return f;
    }
}
