/*
 * Shared helpers for the client: one Gson instance with a parse that returns null on bad JSON, and
 * time conversions between ISO-8601 strings, epoch milliseconds and hours-ago query starts. It
 * also formats numbers and colours, and provides glyph, unit and visibility lookups keyed by
 * entity domain, device class or Attribute field name. Get_Icon and Get_Icon_String share the
 * Glyphs map, whose keys mix device classes and field names. Event_List collects history spans in
 * parallel lists, assigns colours by state, and turns the durations into one stacked bar.
 */
package com.client.smarthomeassistant.services;

import android.content.Context;

import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CommonUtil {
    /**
     * DatabaseManager also uses this instance to write entities, so stored JSON and parsed JSON
     * follow the same field mapping.
     */
    public static final Gson GSON = new Gson();

    public static <T> T inflate(String Json, Type Typ) {
        try {
            return GSON.fromJson(Json, Typ);
        } catch (JsonParseException e) {
            // Callers get null for malformed JSON and must check for it.
            return null;
        }
    }

    public static long NowTS() {
        return System.currentTimeMillis();
    }

    /**
     * ISO-8601 with offset, e.g. "2026-12-16T18:00:00.123456+00:00", to epoch ms; 0 when it can't
     * be parsed.
     */
    public static long Get_TimeStampt(String Iso) {
        try {
            return OffsetDateTime.parse(Iso).toInstant().toEpochMilli();
        } catch (Exception e) {
            // Any failure, including null input, which OffsetDateTime.parse rejects, returns 0.
            return 0;
        }
    }

    public static String Get_Date_String(String Iso) {
        // A new SimpleDateFormat is built per call because that class is not thread-safe.
        // Unparseable input formats epoch 0 in the device's time zone.
        return new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault()).format(new Date(Get_TimeStampt(Iso)));
    }

    /**
     * Hours such as "24", "96h" or "256" to the UTC timestamp that many hours ago, e.g.
     * "2026-12-15T18:00:00+00:00"; "0" is now.
     */
    public static String Get_Start_From_Now(String Hours) {
        // Non-digits are stripped first, so "96h" gives 96 and "-5" gives 5. Input with no digits
        // leaves an empty string, and parseLong throws NumberFormatException.
        long h = Long.parseLong(Hours.replaceAll("[^0-9]", ""));
        // Truncating to seconds keeps fractions out of the output, and the xxx pattern writes the
        // offset as +00:00 rather than Z.
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).minusHours(h)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    public static float Get_Float(String Value) {
        try {
            return Float.parseFloat(Value);
        } catch (Exception e) {
            // Null and non-numeric states such as unavailable come back as 0.
            return 0;
        }
    }

    public static String UpperCapital(String Value) {
        // Needs at least one character; an empty string throws StringIndexOutOfBoundsException.
        return Value.substring(0, 1).toUpperCase() + Value.substring(1);
    }

    /**
     * [255, 128, 0] -> "#FF8000"; white without a colour (a light that is off has none).
     */
    public static String Get_RGB_Color(List<Integer> Rgb) {
        if (Rgb == null)
            return "#FFFFFF";
        // Reads exactly the first three elements, so a shorter list throws
        // IndexOutOfBoundsException.
        return String.format(Locale.ROOT, "#%02X%02X%02X", Rgb.get(0), Rgb.get(1), Rgb.get(2));
    }

    /**
     * A text glyph for the entity, painted in a TextView.
     */
    public static String Get_Icon(Entity E) {
        // The state check is case-insensitive here but exact in the sun, person and lock cases
        // below.
        boolean On = "on".equalsIgnoreCase(E.state);
        String Dc = E.attributes != null ? E.attributes.deviceClass : null;
        // The domain is the text before the first dot of entityId. Domains not listed fall through
        // to the device-class lookup after the switch.
        switch (E.getFriendlyDomainName()) {
            case "light":
                return "\uD83D\uDCA1";                      // light bulb
            case "switch":
            case "input_boolean":
                return "\u23FB";                            // power symbol
            case "sun":
                return "above_horizon".equals(E.state) ? "\u2600" : "\u263E";
            case "person":
            case "device_tracker":
                return "home".equals(E.state) ? "\uD83C\uDFE0" : "\uD83D\uDEB6";
            case "climate":
                return "\uD83C\uDF21";                      // thermometer
            case "weather":
                return "\u26C5";
            case "camera":
                return "\uD83D\uDCF7";
            case "automation":
                return "\u2699";
            case "script":
                return "\uD83D\uDCDC";
            case "fan":
                return "\uD83C\uDF00";
            case "vacuum":
                return "\uD83E\uDDF9";
            case "lock":
                return "locked".equals(E.state) ? "\uD83D\uDD12" : "\uD83D\uDD13";
            case "alarm_control_panel":
                return "\uD83D\uDEE1";
            case "media_player":
                return "\u25B6";
            case "binary_sensor":
                // Binary sensors pick a pair of glyphs by device class, on versus any other state.
                // Unknown classes use the generic pair.
                if (Dc != null) {
                    switch (Dc) {
                        case "door":
                        case "garage_door":
                        case "opening":
                        case "window":
                            return On ? "\uD83D\uDEAA" : "\u25AF";
                        case "motion":
                        case "occupancy":
                        case "presence":
                            return On ? "\uD83C\uDFC3" : "\u25CB";
                        case "moisture":
                            return On ? "\uD83D\uDCA7" : "\u25CB";
                        case "smoke":
                            return On ? "\uD83D\uDD25" : "\u25CB";
                    }
                }
                return On ? "\u25CF" : "\u25CB";
        }
        // Other entities, such as sensors, use their device_class, for example humidity or power,
        // as a key into Glyphs, otherwise the information glyph.
        if (Dc != null && Glyphs.containsKey(Dc))
            return Glyphs.get(Dc);
        return "\u2139";                                    // information
    }

    /**
     * Filled once by the static block when the class loads. Device-class keys such as illuminance,
     * power and energy serve Get_Icon, and field-name keys such as currentTemperature and
     * hvac_modes serve Get_Icon_String. Keys that are both, such as temperature or humidity, serve
     * both.
     */
    private static final HashMap<String, String> Glyphs = new HashMap<>();
    static {
        Glyphs.put("temperature", "\uD83C\uDF21");
        Glyphs.put("currentTemperature", "\uD83C\uDF21");
        Glyphs.put("minTemp", "\uD83C\uDF21");
        Glyphs.put("maxTemp", "\uD83C\uDF21");
        Glyphs.put("humidity", "\uD83D\uDCA7");
        Glyphs.put("moisture", "\uD83D\uDCA7");
        Glyphs.put("pressure", "\u23F2");
        Glyphs.put("wind_speed", "\uD83D\uDCA8");
        Glyphs.put("battery", "\uD83D\uDD0B");
        Glyphs.put("battery_level", "\uD83D\uDD0B");
        Glyphs.put("illuminance", "\u2600");
        Glyphs.put("brightness", "\u2600");
        Glyphs.put("power", "\u26A1");
        Glyphs.put("energy", "\u26A1");
        Glyphs.put("latitude", "\uD83D\uDCCD");
        Glyphs.put("longitude", "\uD83D\uDCCD");
        Glyphs.put("hvac_action", "\uD83D\uDD25");
        Glyphs.put("hvac_modes", "\u2699");
    }

    /**
     * A text glyph for an Attribute field name.
     */
    public static String Get_Icon_String(String Attribute_Name) {
        String G = Glyphs.get(Attribute_Name);
        // Names not in Glyphs get a default glyph instead of null.
        return G != null ? G : "\u2022";
    }

    /**
     * The unit appended right after an Attribute field's value.
     */
    public static String Get_Units_Of_Measure(String Attribute_Name) {
        // Units are appended with no separator, so pressure and wind speed carry their own leading
        // space. Latitude and longitude share the temperature sign, and unknown names get an empty
        // string.
        switch (Attribute_Name) {
            case "battery":
            case "battery_level":
            case "humidity":
                return "%";
            case "temperature":
            case "currentTemperature":
            case "minTemp":
            case "maxTemp":
            case "latitude":
            case "longitude":
                return "\u00ba";
            case "pressure":
                return " hPa";
            case "wind_speed":
                return " km/h";
            default:
                return "";
        }
    }

    /**
     * False for the Attribute fields the detail screen shows elsewhere or can't show as text.
     */
    public static boolean Should_Paint_Attribute(String Attribute_Name) {
        // Names are Java field names as reflection reports them, matched case-sensitively.
        switch (Attribute_Name) {
            case "friendlyName":
            case "icon":
            case "entityPicture":
            case "rgbColors":
            case "Forecast":
                return false;
            default:
                return true;
        }
    }

    public static float pxFromDp(Context context, float Dp) {
        // Multiplies by the display density: 6 dp on a density 2.0 screen gives 12 px.
        return Dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The spans of an entity's history (start, end, state), for the stacked events bar and list.
     */
    public static class Event_List {
        /**
         * The five lists are parallel: index i of each describes one span. Add_Event is the only
         * method that grows them, so their sizes stay equal.
         */
        private final ArrayList<Long> Starts = new ArrayList<>();
        private final ArrayList<Long> Ends = new ArrayList<>();
        private final ArrayList<String> States = new ArrayList<>();
        private final ArrayList<String> Descs = new ArrayList<>();
        private final ArrayList<Integer> Colors = new ArrayList<>();

        /**
         * Colour -1 leaves the colour to Set_Colors.
         */
        public void Add_Event(long Start, long End, String State, String Desc, int Color) {
            Starts.add(Start);
            Ends.add(End);
            States.add(State);
            Descs.add(Desc);
            Colors.add(Color);
        }

        /**
         * Gives every span without a colour the colour of its state: on-like states yellow,
         * off-like grey, any other state the next palette colour.
         */
        public void Set_Colors() {
            // Colours are reused per state in first-seen order and wrap after seven. Uncoloured
            // states on, auto, off, eco, auto get yellow, Palette[0], grey, Palette[1],
            // Palette[0]. States are lower-cased first, so ON matches on. Spans that already have
            // a colour are skipped and use no palette slot. Each uncoloured span needs a non-null
            // state.
            int[] Palette = {0xFF64B5F6, 0xFF81C784, 0xFFE57373, 0xFFBA68C8, 0xFF4DB6AC, 0xFFFFB74D, 0xFF90A4AE};
            HashMap<String, Integer> By_State = new HashMap<>();
            for (String S : new String[]{"on", "home", "heat", "cool", "open", "heat_cool", "playing", "cleaning"})
                By_State.put(S, 0xFFFFD54F);
            for (String S : new String[]{"off", "not_home", "closed", "idle", "docked"})
                By_State.put(S, 0xFFBDBDBD);
            int Next = 0;
            for (int i = 0; i < Colors.size(); i++) {
                if (Colors.get(i) != -1)
                    continue;
                String S = States.get(i).toLowerCase(Locale.ROOT);
                if (!By_State.containsKey(S))
                    By_State.put(S, Palette[Next++ % Palette.length]);
                Colors.set(i, By_State.get(S));
            }
        }

        public ArrayList<Integer> Get_Colors() {
            // Returns the internal list itself, aligned index by index with the bar segments;
            // Set_Colors should run first so that no -1 is left.
            return Colors;
        }

        /**
         * One stacked bar whose segments are the span durations in minutes, in order.
         */
        public ArrayList<BarEntry> Build_Values() {
            float[] Spans = new float[Starts.size()];
            for (int i = 0; i < Spans.length; i++)
                Spans[i] = (Ends.get(i) - Starts.get(i)) / 60000f;
            ArrayList<BarEntry> Values = new ArrayList<>();
            // Always a single entry at x = 0; with no spans it holds an empty array.
            Values.add(new BarEntry(0, Spans));
            return Values;
        }

        public ArrayList<Long> Get_Dates() {
            return Starts;
        }

        public ArrayList<String> Get_Values() {
            return Descs;
        }
    }
}
