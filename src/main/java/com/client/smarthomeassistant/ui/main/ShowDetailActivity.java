/*
 * Shows the detail screen for one smart-home entity, chosen by the "Entity" extra of the launching
 * intent and loaded from DatabaseManager into the static Entity_From_Activity field. onCreate
 * picks which cards to show from the entity's kind: attributes, weather with forecast, state
 * history or events, map position, light colour and brightness, or vacuum buttons. Light and
 * vacuum controls send service calls through MainActivity.mService, using whatever entity the
 * static field holds when the user acts. The activity listens on EventBus between onCreate and
 * onDestroy, and Refresh_Data repaints the last-state card, map marker and events list when the
 * shown entity changes. The map is filled asynchronously: Show_MapData requests it, onMapReady
 * stores it in Map_Value, and only then can Refresh_Map_Position move the marker.
 */
package com.client.smarthomeassistant.ui.main;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.services.foreCast;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowDetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Static, so it outlives this activity instance, and every method and click listener reads it
     * at the moment it runs; Refresh_Data replaces it with fresh database data.
     */
    static Entity Entity_From_Activity;
    /**
     * Null until onMapReady runs, which lets Refresh_Map_Position skip updates that arrive before
     * the map exists.
     */
    GoogleMap    Map_Value = null;
    /**
     * The single marker on the map; it is kept so the next position update can remove it before
     * adding a new one.
     */
    Marker Local_Mark = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first and unregistered in onDestroy, so onMessageEvent can refresh this
        // screen for its whole lifetime.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_show_detail);

        // Keeps the display awake while this screen is open, but only when the main screen's
        // keep-screen-on setting is true.
        if (MainActivity.Get_Keep_Screen_On() == true) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Show_Debug("Activity","Start Detail activity...");

        // get the Entity from activity call
        String EntityName = "";
        // Every later step reads Entity_From_Activity, so the intent must carry an "Entity" extra
        // or the static field must already hold an entity. The extra holds the entity id; the
        // title then shows its friendly name instead.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            EntityName = extras.getString("Entity");
            Entity_From_Activity = DatabaseManager.getEntityById(EntityName);
            EntityName = Entity_From_Activity.getFriendlyName();
        }

        setTitle(EntityName);
        FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button closes the screen through the overridden finish, so closing always
        // uses the fade transition.
        fab.setOnClickListener(view -> finish());

        // Fills the attributes card, or hides it when the entity has no battery values.
        Show_Attributes(Entity_From_Activity);

        CardView   CVI      = findViewById(R.id.ICHV_ID);
        RelativeLayout REL  = CVI.findViewById(R.id.IREL_ID);

        CardView CVE          = findViewById(R.id.CHCV_ID);
        RelativeLayout XREL1  = CVE.findViewById(R.id.XECV_Rel_ID);
        ProgressBar    PB     = XREL1.findViewById(R.id.pg_id);

        CardView CVW           = findViewById(R.id.WECV_ID);

        CardView CVL           = findViewById(R.id.ILIGHT_ID);
        CardView CVMap         = findViewById(R.id.CMAP_ID);

        CardView CEV           = findViewById(R.id.ECV_ID);
        CardView    CalVac     = findViewById(R.id.IVAC_ID);

        // Set last update
        Paint_Last_ID(REL);

        TextView Name = XREL1.findViewById(R.id.HTitle_ID);
        Name.setPaintFlags(Name.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);

        // Weather entities show only the weather card; the history, events and light cards are
        // hidden. Other entities hide the weather card and choose between history and events
        // below.
        if (Entity_From_Activity.isWeather() == true) {
            CVL.setVisibility(View.GONE);
            CVE.setVisibility(View.GONE);
            CEV.setVisibility(View.GONE);

            CVW.setVisibility(View.VISIBLE);

            Show_Weather(CVW);
        } else {

            CVW.setVisibility(View.GONE);

            // Device trackers are checked first, so they hide both the history and events cards
            // even though Is_Entity_Event_Type also accepts them; their position is shown on the
            // map instead.
            if(  Is_Entity_Map_Type(Entity_From_Activity) == true) {
                CVE.setVisibility(View.GONE);

                Disable_Events();
            } else {
                CVE.setVisibility(View.VISIBLE);

                if ((Is_Entity_Event_Type(Entity_From_Activity) == true)) {

                    // Event-type entities, such as toggles, binary sensors, actions and climate
                    // devices, load their history into the events card using the period from
                    // MainActivity.
                    MainActivity.Get_Detail_Events_Api_Historic(getBaseContext(),
                            PB, CVE, CEV,
                            Entity_From_Activity.entityId,
                            MainActivity.Get_Events_Time_Periods(), this);

                } else {

                    if( Entity_From_Activity.isWeather() == false) {

                        // All other entities get a history request over MainActivity's period with
                        // the progress bar, and the events card is hidden.
                        MainActivity.Get_Detail_Api_Historic(getBaseContext(), PB, CVE,
                                Entity_From_Activity.entityId, MainActivity.Get_Time_Periods());

                        Disable_Events();
                    }
                }
            }
        }

        // The map card is shown only for device trackers; the map itself arrives later in
        // onMapReady.
        if (Is_Entity_Map_Type(Entity_From_Activity) == true) {
            CVMap.setVisibility(View.VISIBLE);
            Show_MapData();
        } else {
            CVMap.setVisibility(View.GONE);
        }

        // The state is upper-cased before the check, so "unavailable" in any letter case hides the
        // light controls.
        if (Entity_From_Activity.isLight() == true &&
            !Entity_From_Activity.state.toUpperCase().equals("UNAVAILABLE")) {

            CVL.setVisibility(View.VISIBLE);

            // Show color and brightness
            Set_Color_Details(CVL);
            Set_Brightness_Details(CVL);
        } else {
            CVL.setVisibility(View.GONE);
        }

        // Vacuum controls follow the same rule: only for vacuums whose state is not "UNAVAILABLE"
        // in any case.
        if (Entity_From_Activity.isVacuum() == true &&
            !Entity_From_Activity.state.toUpperCase().equals("UNAVAILABLE")) {

            CalVac.setVisibility(View.VISIBLE);

            Define_Buttons(CalVac);
        } else {
            CalVac.setVisibility(View.GONE);
        }

        // Common styling is applied to every card, hidden ones included, so a card made visible
        // later still looks the same.
        Set_CardView_Commom_Params(CVI);
        Set_CardView_Commom_Params(CVE);
        Set_CardView_Commom_Params(CalVac);
        Set_CardView_Commom_Params(CVW);
        Set_CardView_Commom_Params(CEV);
        Set_CardView_Commom_Params(CVL);
        Set_CardView_Commom_Params(CVMap);

        Show_Debug("Activity","End Detail activity...");
    }

    /**
     * Does nothing until onMapReady has stored the map. An update that arrives earlier is not
     * lost, because onMapReady draws the position from the latest entity.
     */
    private void Refresh_Map_Position() {

        if (Map_Value == null) { return; }

        Show_Map_Position(Map_Value);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // When we have a map available re-use
        // keep reference to be used every time
        // we want to set map in UI
        Map_Value = googleMap;
        Map_Value.getUiSettings().setMyLocationButtonEnabled(false);

        // An initialisation failure is logged rather than thrown, so the map is still stored and
        // positioned.
        try {
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            // Log the map error
            Show_Debug("Map Error", "Exception: " + e.getMessage());
        }

        // Set the map properties
        Map_Value.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        Show_Map_Position(this.Map_Value);
    }

    /**
     * Reads latitude and longitude from the entity's attributes; a missing coordinate throws
     * inside the try and is only logged, leaving the old marker in place.
     */
    private void Show_Map_Position(GoogleMap map) {
        try {

            MapsInitializer.initialize(this);

            // Update UI based on entity to parameter
            Double lat = Entity_From_Activity.attributes.latitude.doubleValue();
            Double lng = Entity_From_Activity.attributes.longitude.doubleValue();

            LatLng position = new LatLng(lat, lng);

            // Remove last marker if available
            if (Local_Mark != null) {
                Local_Mark.remove();
            }

            // Set the new position on the map
            Local_Mark = map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(Entity_From_Activity.getFriendlyName()));
            // Zoom 16 frames the marker at street level; the camera moves with animation rather
            // than jumping.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0F));
        } catch (Exception e) {
            // Log the map error
            Show_Debug("Map Error", "Exception: " + e.getMessage());
        }
    }

    /**
     * Asks the embedded map fragment for its map asynchronously; the result comes back to
     * onMapReady because this activity is the callback.
     */
    private void Show_MapData() {
        // Get prepared the google map to be able to show data
        SupportMapFragment sMap = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        sMap.getMapAsync(this);
    }

    /**
     * True for toggleable entities, binary sensors, actions, climate devices and device trackers,
     * the kinds whose changes appear as rows in the events card.
     */
    private boolean Is_Entity_Event_Type(Entity EntityV) {

        if((EntityV.isToggleable() == true)  ||
           (EntityV.isBinarySensor() == true) ||
           (EntityV.isAction() == true) ||
           (EntityV.isClimate() == true)||
           (EntityV.isDeviceTracker() == true)) {
           return true;
        }

        return false;
    }

    /**
     * Only device trackers have a position to show, so only they get the map card.
     */
    private boolean Is_Entity_Map_Type(Entity EntityV) {
        // Check map entity filter

        if((EntityV.isDeviceTracker() == true)) {
            return true;
        }

        return false;
    }

    /**
     * A missing seek bar in the layout skips the whole setup.
     */
    private void Set_Brightness_Details(CardView cardView) {

        // Set the required brightness for light
        SeekBar BR = cardView.findViewById(R.id.seekBar_ID);

        if (BR != null) {
            try {
                // Brightness is cut down to a whole number, for example 127.6 becomes 127. The
                // listener is attached after this call, so setting the starting value sends no
                // service call. A null brightness throws here and is logged, leaving the bar
                // without a listener.
                BR.setProgress(Entity_From_Activity.attributes.brightness.toBigInteger().intValue());
                BR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Fires for every progress step while dragging, and for programmatic changes
                    // too, each sending a turn_on call with that brightness as text, for example
                    // "200".
                    public void onProgressChanged(SeekBar seekBar, int progres, boolean fromUser) {

                        MainActivity.mService.Service_Light_Brightness(Entity_From_Activity.getFriendlyDomainName(),
                                "turn_on", Entity_From_Activity.entityId, String.valueOf(progres));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } catch (Exception e) {
                Show_Debug("Exception", "Invalid brigness");
            }
        }
    }

    /**
     * Colour picker setup is skipped when the view is absent from the layout.
     */
    private void Set_Color_Details(CardView cardView) {

        // Set the available color set of the light
        ColorPickerView colorPickerView = cardView.findViewById(R.id.color_picker_view);
        if ((colorPickerView != null)) {

            // Color.parseColor expects a text form such as "#RRGGBB", so the helper's result must
            // use that form. The second argument also moves the picker's lightness to match the
            // colour.
            colorPickerView.setColor(Color.parseColor(CommonUtil.Get_RGB_Color(Entity_From_Activity.attributes.rgbColors)), true);

            colorPickerView.addOnColorSelectedListener(new OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {

                    ArrayList<Integer> color_array = new ArrayList<>();

                    color_array.add(Color.red(color));
                    color_array.add(Color.green(color));
                    color_array.add(Color.blue(color));

                    // Send Set Color light
                    MainActivity.mService.Set_Light_RGB(Entity_From_Activity.getFriendlyDomainName(),
                            "turn_on", Entity_From_Activity.entityId, color_array);
                }
            });
        }
    }

    /* get events from MainActivity */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainActivity.MessageEvent event) {
        Show_Debug("Event", "Got event from main activity");

        Refresh_Data(event.Get_Entity());
    }

    /**
     * Events for other entities are ignored. For the shown entity the data is reloaded from the
     * database, and the update stops early when the new state is null or empty, so the screen
     * keeps its last painted values.
     */
    public void Refresh_Data(String entity) {
        /* This Refresh Last ID bus date, and event, if entity is equal to first entity */

        // Check the same entity in the detail list
        if (Entity_From_Activity.entityId.equals(entity) == true) {

            /* refresh first entity values */
            // Update local entity with data from the database
            Entity_From_Activity = DatabaseManager.getEntityById(entity);
            if (Entity_From_Activity.state == null) {
                return;
            }
            if(Entity_From_Activity.state.length() <=0) {
                return;
            }

            Show_Debug("INFO", "Updating detailled info.. of: " + entity);

            // The info card is looked up again here because onCreate keeps its view references in
            // local variables.
            CardView   CVI      = findViewById(R.id.ICHV_ID);
            RelativeLayout REL  = CVI.findViewById(R.id.IREL_ID);

            // Set last update
            Paint_Last_ID(REL);

            // Moves the marker only for device trackers, and only once the map is ready.
            if(Is_Entity_Map_Type(Entity_From_Activity) == true) {
                Refresh_Map_Position();
            }

            // Get first events and update with new data
            if( (Is_Entity_Event_Type(Entity_From_Activity) == true) && (Entity_From_Activity.isWeather() == false)) {

                CardView CEV = findViewById(R.id.ECV_ID);
                RelativeLayout REL1  = CEV.findViewById(R.id.ECV_Rel_ID);
                RecyclerView eventsRecyclerView  = REL1.findViewById(R.id.Events_ID);

                MainActivity.Events_Adapter eventsAdapter = (MainActivity.Events_Adapter) eventsRecyclerView.getAdapter();

                if ((eventsAdapter != null)) {
                    eventsAdapter.Add_Event(CommonUtil.Get_TimeStampt(Entity_From_Activity.lastChanged), Entity_From_Activity.state);
                    eventsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing when no entity is loaded.
     */
    private  void Paint_Last_ID(RelativeLayout rel) {

        if (Entity_From_Activity != null) {

            // Set controls
            TextView TState   = rel.findViewById(R.id.Last_ID);
            TextView TUpdated = rel.findViewById(R.id.Last_Updated_ID);
            TextView TChanged = rel.findViewById(R.id.Last_Changed_ID);

            // Set texts and format
            Date lastUpdated = new Date(CommonUtil.Get_TimeStampt(Entity_From_Activity.lastUpdated));
            Date lastChanged = new Date(CommonUtil.Get_TimeStampt(Entity_From_Activity.lastChanged));
            // Both times are shown as day/month/year, a dash, then 24-hour hours, minutes and
            // seconds, formatted for the default locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault());

            // The state is shown with its unit when one exists, for example "21.5 °C"; without a
            // unit a trailing space follows the state.
            if (Entity_From_Activity.attributes.unitOfMeasurement != null) {
                TState.setText(Entity_From_Activity.state + " " + Entity_From_Activity.attributes.unitOfMeasurement);
            } else {
                TState.setText(Entity_From_Activity.state + " ");
            }
            TUpdated.setText(simpleDateFormat.format(lastUpdated));
            TChanged.setText(simpleDateFormat.format(lastChanged));
        }
    }

    private int Get_Weather_Icon(String condition) {

        return MainActivity.Get_Weather_Icon(condition);
    }

    /**
     * Unregistering is paired with the registration in onCreate, so the bus stops delivering
     * events once the screen is gone.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Each view is looked up with a null check before use, so layouts without some of these fields
     * still work. The state text is used both for the icon lookup and as the condition label.
     */
    private void Show_Weather(CardView cardView) {

        /*Set Icon based on condition*/
        ImageView ICON = cardView.findViewById(R.id.Ico_ID);
        if(ICON != null) {
            Glide.with(this).load(Get_Weather_Icon(Entity_From_Activity.state)).into(ICON);
        }

        // Show Location
        TextView TLoc = cardView.findViewById(R.id.xLoc_ID);
        if(TLoc != null) {
            TLoc.setText(Entity_From_Activity.getFriendlyName());
        }

        TLoc = cardView.findViewById(R.id.Loc_ID);
        if(TLoc != null) {
            TLoc.setText(Entity_From_Activity.state);
        }

        // Show Temperature
        TextView TTemp = cardView.findViewById(R.id.Temp_ID);
        if(TTemp != null) {
            // Temperature is followed by the entity's unit, or by "ºC" when the entity has none.
            TTemp.setText(Entity_From_Activity.attributes.temperature);
            if(Entity_From_Activity.attributes.unitOfMeasurement != null) {
                TTemp.append(Entity_From_Activity.attributes.unitOfMeasurement);
            } else {
                TTemp.append("ºC");
            }
        }

        // Show Pressure
        TextView TPress = cardView.findViewById(R.id.Press_ID);
        if(TPress != null) {
            TPress.setText(Entity_From_Activity.attributes.pressure);
        }

        // Show Humidity
        TextView THum = cardView.findViewById(R.id.Hum_ID);
        if(THum != null) {
            THum.setText(Entity_From_Activity.attributes.humidity + " %");
        }

        // Show Speed
        TextView TSpeed = cardView.findViewById(R.id.Speed_ID);
        if(TSpeed != null) {
            TSpeed.setText(Entity_From_Activity.attributes.wind_speed);
        }

        // Check ForeCast data available
        if(Entity_From_Activity.attributes.Forecast != null) {
            if (Entity_From_Activity.attributes.Forecast.size() > 0) {

                // First Day forecast
                foreCast forecast = Entity_From_Activity.attributes.Forecast.get(0);
                // "EEEE" gives the full weekday name of the forecast time, in the device's
                // language.
                String Day = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(forecast.datetime)));
                TextView tDay = cardView.findViewById(R.id.Fore_Day_1);
                tDay.setText(Day);

                TTemp = cardView.findViewById(R.id.Fore_Temp_1);
                TTemp.setText(forecast.temperature + "º");

                TTemp = cardView.findViewById(R.id.Fore_Min_1);
                TTemp.setText(forecast.templow + "º");

                ImageView forecastIcon = cardView.findViewById(R.id.Fore_IC_1);
                Glide.with(this).load(Get_Weather_Icon(forecast.condition)).into(forecastIcon);

                if (Entity_From_Activity.attributes.Forecast.size() > 1) {
                    // Second Day forecast
                    foreCast forecast1 = Entity_From_Activity.attributes.Forecast.get(1);

                    Day = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(forecast1.datetime)));
                    tDay = cardView.findViewById(R.id.Fore_Day_2);
                    tDay.setText(Day);

                    TTemp = cardView.findViewById(R.id.Fore_Temp_2);
                    TTemp.setText(forecast1.temperature + "º");

                    TTemp = cardView.findViewById(R.id.Fore_Min_2);
                    TTemp.setText(forecast1.templow + "º");

                    forecastIcon = cardView.findViewById(R.id.Fore_IC_2);
                    Glide.with(this).load(Get_Weather_Icon(forecast1.condition)).into(forecastIcon);

                    if (Entity_From_Activity.attributes.Forecast.size() > 2) {
                        // Third Day forecast
                        foreCast forecast2 = Entity_From_Activity.attributes.Forecast.get(2);

                        Day = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(forecast2.datetime)));
                        tDay = cardView.findViewById(R.id.Fore_Day_3);
                        tDay.setText(Day);

                        TTemp = cardView.findViewById(R.id.Fore_Temp_3);
                        TTemp.setText(forecast2.temperature + "º");

                        TTemp = cardView.findViewById(R.id.Fore_Min_3);
                        TTemp.setText(forecast2.templow + "º");

                        forecastIcon = cardView.findViewById(R.id.Fore_IC_3);
                        Glide.with(this).load(Get_Weather_Icon(forecast2.condition)).into(forecastIcon);

                        if (Entity_From_Activity.attributes.Forecast.size() > 3) {
                            // Fourth Day forecast
                            foreCast forecast3 = Entity_From_Activity.attributes.Forecast.get(3);

                            Day = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(forecast3.datetime)));
                            tDay = cardView.findViewById(R.id.Fore_Day_4);
                            tDay.setText(Day);

                            TTemp = cardView.findViewById(R.id.Fore_Temp_4);
                            TTemp.setText(forecast3.temperature + "º");

                            TTemp = cardView.findViewById(R.id.Fore_Min_4);
                            TTemp.setText(forecast3.templow + "º");

                            forecastIcon = cardView.findViewById(R.id.Fore_IC_4);
                            Glide.with(this).load(Get_Weather_Icon(forecast3.condition)).into(forecastIcon);
                        } else {
                            Disable_ForeCast(cardView, 4);
                        }
                    } else {
                        Disable_ForeCast(cardView, 3);
                        Disable_ForeCast(cardView, 4);
                    }
                } else {
                    Disable_ForeCast(cardView, 2);
                    Disable_ForeCast(cardView, 3);
                    Disable_ForeCast(cardView, 4);
                }
            } else {
                // An empty forecast list hides the same forecast area as a null list does.
                RelativeLayout REL1  = cardView.findViewById(R.id.Rel_Weather_ID);

                REL1.setVisibility(View.GONE);
            }
        } else {
            RelativeLayout REL  = cardView.findViewById(R.id.Rel_Weather_ID);

            REL.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a fade in and fade out after the normal finish; every close path through finish gets
     * the same transition.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Hides the day name, high, low and icon of the given forecast slot, 1 to 4; any other number
     * does nothing.
     */
    private void Disable_ForeCast(CardView cardView, int Day) {
        switch(Day) {
            case 1:
                TextView tDay = cardView.findViewById(R.id.Fore_Day_1);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Temp_1);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Min_1);
                tDay.setVisibility(View.INVISIBLE);

                ImageView iDay = cardView.findViewById(R.id.Fore_IC_1);
                iDay.setVisibility(View.INVISIBLE);
                break;

            case 2:
                tDay = cardView.findViewById(R.id.Fore_Day_2);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Temp_2);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Min_2);
                tDay.setVisibility(View.INVISIBLE);

                iDay = cardView.findViewById(R.id.Fore_IC_2);
                iDay.setVisibility(View.INVISIBLE);
                break;

            case 3:
                tDay = cardView.findViewById(R.id.Fore_Day_3);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Temp_3);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Min_3);
                tDay.setVisibility(View.INVISIBLE);

                iDay = cardView.findViewById(R.id.Fore_IC_3);
                iDay.setVisibility(View.INVISIBLE);
                break;

            case 4:
                tDay = cardView.findViewById(R.id.Fore_Day_4);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Temp_4);
                tDay.setVisibility(View.INVISIBLE);

                tDay = cardView.findViewById(R.id.Fore_Min_4);
                tDay.setVisibility(View.INVISIBLE);

                iDay = cardView.findViewById(R.id.Fore_IC_4);
                iDay.setVisibility(View.INVISIBLE);
            default:
                break;
        }
    }

    /**
     * Each button that exists in the layout sends its vacuum command: start, stop, clean_spot,
     * locate or return_to_base. The domain and id are read from the static entity at click time,
     * so a refresh changes the target of later clicks.
     */
    public void Define_Buttons(CardView CVI) {

        AppCompatTextView TButton = CVI.findViewById(R.id.text_start_pause);
        if(TButton != null) {
            TButton.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(),
                    "start", Entity_From_Activity.entityId));
        }

        TButton =  CVI.findViewById(R.id.text_stop);
        if(TButton != null) {
            TButton.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(),
                    "stop", Entity_From_Activity.entityId));
        }

        TButton =  CVI.findViewById(R.id.text_clean_spot);
        if(TButton != null) {
            TButton.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(),
                    "clean_spot", Entity_From_Activity.entityId));
        }

        TButton =  CVI.findViewById(R.id.text_locate);
        if(TButton != null) {
            TButton.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(),
                    "locate", Entity_From_Activity.entityId));
        }

        TButton =  CVI.findViewById(R.id.text_home);
        if(TButton != null) {
            TButton.setOnClickListener(view -> MainActivity.mService.callService(Entity_From_Activity.getFriendlyDomainName(),
                    "return_to_base", Entity_From_Activity.entityId));
        }
    }

    /**
     * List attributes are joined with ", " before display, for example ["a", "b"] becomes "a, b".
     */
    private int  Show_Attributes_Item(RelativeLayout REL, String Item, ArrayList<String> AL, int LastRowId) {

        return Show_Attributes_Item(REL, Item, String.join(", ",AL), LastRowId);
    }

    /**
     * Inflates one attribute row, places it below the row with id LastRowId, and gives it id
     * LastRowId + 1. The new id is returned so that the next row can be placed below this one. The
     * value is followed by the unit that CommonUtil gives for the attribute name.
     */
    private int Show_Attributes_Item(RelativeLayout REL, String Item, String Value, int LastRowId ) {

        Show_Debug("INFO", "Paint Attribute: " + Item + " - " + Value);

        LayoutInflater mInflater = LayoutInflater.from(this);

        RelativeLayout SubREL = (RelativeLayout) mInflater.inflate(R.layout.attributes_item, REL,false);

        RelativeLayout.LayoutParams relPms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relPms.addRule(RelativeLayout.BELOW, LastRowId);
        SubREL.setLayoutParams(relPms);

        // Ids count up from the title's id; with title id T, the first row gets T + 1 and the
        // second T + 2, each placed below the one before.
        SubREL.setId(LastRowId + 1);

        int newId = SubREL.getId();

        TextView ICON =  SubREL.findViewById(R.id.Icon_ID);
        ICON.setText(CommonUtil.Get_Icon_String(Item));

        TextView CTittle = SubREL.findViewById(R.id.Card_Tittle);
        CTittle.setText(CommonUtil.UpperCapital(Item));

        TextView CValue = SubREL.findViewById(R.id.Card_Value);
        CValue.setText(Value);

        CValue.append(CommonUtil.Get_Units_Of_Measure(Item));

        REL.addView(SubREL);

        return newId;
    }

    /**
     * The attributes card is wanted only when attributes exist and at least one of battery and
     * battery_level is set.
     */
    private Boolean Need_Attributes(Entity Nt) {

        if (Nt.attributes == null) {
           return false;
        }

        if(    (Nt.attributes.battery == null) && (Nt.attributes.battery_level == null)) {
            return false;
        }

        return true;
    }

    /**
     * Paints one row for each non-null attribute field that CommonUtil allows and whose type is
     * String, ArrayList, Boolean or BigDecimal. Other types are only logged. The order of rows
     * follows getDeclaredFields, whose order the Java platform does not promise.
     */
    private void Show_Attributes(Entity Nt) {

        CardView CVI = findViewById(R.id.CV_ID);

        if( Need_Attributes(Nt) == false) {
            CVI.setVisibility(View.GONE);
            return;
        }

        RelativeLayout REL  = CVI.findViewById(R.id.CV_Rel_ID);

        // Set Title Underdraw
        TextView Name = REL.findViewById(R.id.Title_ID);
        Name.setPaintFlags(Name.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);

        // -1 means no row placed yet; the first non-null field anchors the chain of rows to the
        // title's id.
        int Last_Id = -1;

        Show_Debug("Info","Declared attributes... ["+Nt.attributes.getClass().getDeclaredFields().length+"]");

        for(Field field : Nt.attributes.getClass().getDeclaredFields()){
            Show_Debug("Info","Field " + field.getType() +" - "+field.getName());

            // A failure on one field is caught inside the loop, so the remaining fields are still
            // painted.
            try {

                if (field.get(Nt.attributes) != null) {

                    if (Last_Id == -1) {
                        Last_Id = Name.getId();
                    }

                    if( CommonUtil.Should_Paint_Attribute(field.getName()) == true) {

                        if (field.getType().equals(String.class)) {

                            Show_Debug("Info", "Paint String attribute...");

                            Last_Id = Show_Attributes_Item(REL, field.getName(), (String) field.get(Nt.attributes), Last_Id);
                        } else if (field.getType().equals(ArrayList.class)) {

                            Show_Debug("Info", "Paint ArrayList attribute...");

                            Last_Id = Show_Attributes_Item(REL, field.getName(), (ArrayList<String>) field.get(Nt.attributes), Last_Id);
                        } else if (field.getType().equals(Boolean.class)) {

                            Show_Debug("Info", "Paint Boolean attribute...");

                            Last_Id = Show_Attributes_Item(REL, field.getName(), Objects.requireNonNull(field.get(Nt.attributes)).toString(), Last_Id);
                        } else if (field.getType().equals(BigDecimal.class)) {

                            Show_Debug("Info", "Paint Boolean attribute...");

                            Last_Id = Show_Attributes_Item(REL, field.getName(), Objects.requireNonNull(field.get(Nt.attributes)).toString(), Last_Id);
                        } else {

                            Show_Debug("Info", "Paint Unknow attribute... ["+field.getType()+"]");
                        }
                    }
                }
            } catch (Exception e) {
                Show_Debug("Error", "Check Attributes Exception. [" + e.getLocalizedMessage() + "]");
            }

        }

        Set_CardView_Commom_Params(CVI);
    }

    /**
     * Hides the events card; used when an entity has no event history to show.
     */
    private void Disable_Events() {

        CardView CEV = findViewById(R.id.ECV_ID);

        CEV.setVisibility(View.GONE);
    }

    /**
     * Delegates to MainActivity so that the cards here match those on the main screen.
     */
    private void Set_CardView_Commom_Params(CardView CV) {

        MainActivity.Set_CardView_Commom_Params( CV );
    }

    /**
     * Static so that any code in this class can log through MainActivity's debug output.
     */
    private static void Show_Debug(String Title, String Value) {

        MainActivity.Show_Debug(Title, Value);
    }
}
