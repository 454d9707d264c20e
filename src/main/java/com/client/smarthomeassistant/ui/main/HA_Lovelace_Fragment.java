/*
 * Renders one dashboard view from a parsed ResultResponse.Views. onCreateView inflates a
 * container, and FragmentEntered then adds a strip of badges followed by one card per entry, each
 * entity looked up by id in DatabaseManager and drawn from a layout chosen by the card's type
 * string. Badges, cards and glance rows are tagged with their entity id, so UpdateFragmentItems
 * can later walk the tree, match a state-change event by that tag and repaint only the matching
 * views. Switch and light entities also register with MainActivity and, in landscape, add shortcut
 * items to the activity's Switches_ID and Lights_ID panels, which the same update pass refreshes.
 * Camera streams found while building are collected in Camera_viewer, started in onResume, stopped
 * in onPause and dropped in onDestroyView.
 */
package com.client.smarthomeassistant.ui.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.client.smarthomeassistant.Gauge.CustomGauge;
import com.client.smarthomeassistant.MSeekArc.MSeekArc;
import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.Attribute;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.services.EventResponse;
import com.client.smarthomeassistant.services.ResultResponse;
import com.client.smarthomeassistant.services.foreCast;

import java.util.ArrayList;
import java.util.Date;

import us.feras.mdv.MarkdownView;

/**
 * Both constructors are needed: the argument constructor for first creation, and the empty one for
 * recreation by the fragment manager, which then depends on the JSON stored in the arguments.
 */
public class HA_Lovelace_Fragment extends Fragment {

    /**
     * Age in hours after which an entity's last update counts as stale. Calculate_Offset_Date
     * subtracts it from the current time, and the last-changed methods shade anything older with
     * the disabled background.
     */
    private static final int MAX_HOURS_TIMEOUT = 3;
    /**
     * Layout selectors for glance cards. Vertical uses card_vglance and glance_vitem (the
     * "entities" card type). Horizontal uses card_glance and glance_item (the "glance" and
     * "picture-glance" types) and also gets a computed row width.
     */
    private static final int GLANCE_VERTICAL=1;
    private static final int GLANCE_HORIZONTAL=2;

    /**
     * Filled by CreateCardView_Image with one entry per camera card whose entity has a picture. It
     * is created fresh in onCreate and cleared in onDestroyView, so a rebuilt view registers its
     * streams again.
     */
    ArrayList<MjpegView> Camera_viewer; // List of cameras created.
    /**
     * Kinds of shortcut device, passed to MainActivity.Add_Device_Item, Add_ShortCut and
     * Paint_Graphich_Button. TYPE_SWITCH selects the Switches_ID panel and the switch images;
     * TYPE_LIGHT selects the Lights_ID panel and the bulb images.
     */
    private static final int TYPE_SWITCH = 1;
    private static final int TYPE_LIGHT = 2;
    /**
     * Name of the fragment whose label card this instance last put in the switches or lights
     * panel. When it differs from Fragment_Name, Add_ShortCut adds a new label before the next
     * shortcut. Both start empty, so the first shortcut of each instance is preceded by a label.
     */
    private String Current_Switches_Tab="";
    private String Current_Lights_Tab="";



    /**
     * Layout description that drives all rendering; its badge and card lists are read only while
     * FragmentEntered runs.
     */
    private ResultResponse.Views Fragment_View_Data;
    /**
     * Root view inflated in onCreateView. Every builder looks up Rel_Layout in it, so nothing may
     * be built before onCreateView assigns it.
     */
    private View vm;
    public String Fragment_Name;

    /**
     * Sets Fragment_Name and Fragment_View_Data, and keeps the view in the arguments, from which
     * onCreate restores them when the system recreates the fragment with the empty constructor.
     */
    public HA_Lovelace_Fragment(ResultResponse.Views lv)
    {

        Show_Debug("Fragment","Non Empty constructor....");

        // Fragment tittle.
        this.Fragment_Name = lv.tittle;
        this.Fragment_View_Data = lv;
        // The view is serialized with CommonUtil.GSON and read back with CommonUtil.inflate, so
        // every field that rendering needs must survive that JSON round trip.
        Bundle args = new Bundle();
        args.putString("View_Data", CommonUtil.GSON.toJson(lv));
        setArguments(args);
    }
    public HA_Lovelace_Fragment()
    {
        Show_Debug("Fragment","Empty constructor....");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Show_Debug("Badget_Fragment","On create Instance... ");
        super.onCreate(savedInstanceState);
        // Restores only when the constructor did not set the data, which is the case after the
        // system recreated the fragment with the empty constructor. Rendering needs this field, so
        // such a fragment must carry the View_Data argument.
        if (Fragment_View_Data == null && getArguments() != null) {
            Fragment_View_Data = CommonUtil.inflate(getArguments().getString("View_Data"), ResultResponse.Views.class);
            Fragment_Name = Fragment_View_Data.tittle;
        }

        // A new list on each onCreate; camera cards add to it while onCreateView, which runs after
        // this, builds the view.
        Camera_viewer = new ArrayList<>();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        Show_Debug("Badget_Fragment","On create.["+this.Fragment_Name+"]");

        // Inflate the layout for this fragment
        vm =  inflater.inflate(R.layout.budget__fragment, container, false);

       // Builds the whole content synchronously before returning. vm must be assigned first,
       // because every builder searches it for Rel_Layout.
       this.FragmentEntered();

        return this.vm;
    }

    @Override
    public void  onResume()
    {
        super.onResume();
        Show_Debug("Fragment "+this.Fragment_Name,"Now is Visible...");

        // Start all cameras!
        for(int i = 0;i<Camera_viewer.size();i++)
        {
            // Starts every stream collected while building. The stop call in onPause is the
            // counterpart, so as far as this class controls them, streams run only between resume
            // and pause.
            MjpegView mjpeg = Camera_viewer.get(i);
            mjpeg.startStream();

        }


    }

    @Override
    public void  onPause()
    {
        super.onPause();

        Show_Debug("Fragment "+this.Fragment_Name,"Now is Not visible...");

        // Stop all Cameras
        for(int i = 0;i<Camera_viewer.size();i++)
        {
            // The list still holds the viewers at this point; it is only emptied in onDestroyView,
            // so a pause followed by a resume restarts the same viewers.
            MjpegView mjpeg = Camera_viewer.get(i);
            mjpeg.stopStream();

        }

    }

    @Override
    public void onDestroyView()
    {
        // After the view is destroyed, the viewer references are dropped. A view built later adds
        // its own viewers, so the list never mixes streams from two views.
        super.onDestroyView();

        // Purge all cameras:

        Camera_viewer.clear();
        Show_Debug("Badget_Fragments","On destroyView.... ["+Fragment_Name+"]");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Show_Debug("Badget_Fragments","On destroy.... ["+Fragment_Name+"]");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }




    /**
     * Badges are built before cards so the badge strip is the first child of Rel_Layout. Both
     * steps read Fragment_View_Data, which the argument constructor or onCreate sets.
     */
    public void FragmentEntered() {

        Show_Debug("LoveLace Paint", "Enter in fragment.... ["+this.Fragment_Name+"]");

        this.Build_Badgets();
        this.Build_Lovelace_Cards();

        Show_Debug("Lovelace Paint", "End paint fragment.");
    }




    /**
     * Every Get_BData variant ends here, with a lookup in DatabaseManager by entity id. Callers
     * treat a null result as a missing entity: an error badge, an "Entity not available" row, or
     * the "Card type not found" log.
     */
    private Entity Get_BData(String entity_id)
    {
        return DatabaseManager.getEntityById(entity_id);

    }
    private Entity Get_BData(ResultResponse.Cards entity)
    {
        return Get_BData(entity.entity);
    }
    /**
     * The per-type wrappers only log which card type is being resolved before delegating. They
     * return the same entity the plain overload would.
     */
    private Entity Get_BData_Weather_Forecast(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Weather Card type");
        return Get_BData(entity);
    }
    private Entity Get_BData_Gauge(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Gauge Card type");
        return Get_BData(entity);
    }

    /**
     * Resolves by the entity id carried in the event data. Update_Child_ID therefore reads the
     * gauge value from the database, not from the event's new state.
     */
    private Entity Get_BData_Gauge(EventResponse.Event eventData)
    {
        Show_Debug("Json result parser","Getting Data for Gauge Card type");
        return Get_BData(eventData.data.entityId);
    }
    private Entity Get_BData_Light(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Light card type");
        return Get_BData(entity);

    }
    private Entity Get_BData_Thermostat(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Thermostat card type");
        return Get_BData(entity);

    }
    private Entity Get_BData_Single_Entity(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Entity card type");
        return Get_BData(entity);
    }
    private Entity Get_BData_Button(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Button card type");
        return Get_BData(entity);
    }
    private Entity Get_BData_Picture(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Picture card type");
        return Get_BData(entity);
    }
    private Entity Get_BData_Sensor(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Sensor card type");
        return Get_BData(entity);
    }
    private Entity Get_BData_AlarmPanel(ResultResponse.Cards entity)
    {
        Show_Debug("Json result parser","Getting Data for Alarm Panel card type");
        return Get_BData(entity);
    }
    /**
     * Update the status of the icon!
     *
     */
    private void Show_Icon_Color(String state, TextView iItem)
    {

        // Paint by default.. and change in function of the status.
        if(state.toUpperCase().equals("ON") ||state.toUpperCase().equals("HEAT") || state.toUpperCase().equals("COOL"))
            iItem.setTextColor(ContextCompat.getColor(requireContext(), R.color.LYELLOW));

        else  if(state.toUpperCase().equals("UNAVAILABLE") ||state.toUpperCase().equals("UNKNOWN"))
            iItem.setTextColor(ContextCompat.getColor(requireContext(), R.color.LIGHTGRAY));
        else
            iItem.setTextColor(ContextCompat.getColor(requireContext(), R.color.LBLUEGRAY));


    }

    /**
     * Uses the entity's rgbColors when present, converted by CommonUtil.Get_RGB_Color and parsed
     * with Color.parseColor. Otherwise the state decides: ON, HEAT or COOL in any case give
     * LYELLOW, UNAVAILABLE or UNKNOWN give LIGHTGRAY, and anything else gives LBLUEGRAY.
     */
    private void Show_Icon_Color(Entity B,String state, TextView iItem)
    {

        // Paint by default.. and change in function of the status.
        if(B.attributes!=null && B.attributes.rgbColors!=null)
        {
            iItem.setTextColor(Color.parseColor(CommonUtil.Get_RGB_Color(B.attributes.rgbColors)));
        }
        else
            Show_Icon_Color(state,iItem);


    }


    /**
     * Change the value of a TextView with flash effect.
     *
     */
    public void Set_Text_With_Flash(TextView badget_item,String State)
    {
        // Returns when the fragment is detached, because requireContext below throws without a
        // host.
        if(getActivity()==null)
            return;

        // Make sure if the value is the same, then do nothing.
        if(badget_item.getText().toString().equals(State))
            return;


        // Pinta la descripcion actualizada.
        badget_item.setText(State);

        // Efecto de Flash.
        badget_item.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.border_text_item));
        // The drawable set just before must be a TransitionDrawable resource, or this cast throws.
        // Starting it and immediately reversing it with the same 280 ms duration produces the
        // flash.
        TransitionDrawable transition = (TransitionDrawable) badget_item.getBackground();
        transition.startTransition(280);
        transition.reverseTransition(280);


    }



    private void Show_Text_State(String UofM,String state, TextView item)
    {

        String tmp = state;

        // Fix the value for units:
        if(state.toUpperCase().equals("UNAVAILABLE") || state.toUpperCase().equals("UNKNOWN"))
            tmp = "--";
        else {
            if(UofM!=null && UofM.length()>0 )
                tmp+=" "+ UofM;
        }

        // Show effect..
        Set_Text_With_Flash(item,tmp);

    }

    /**
     * Chooses between a SwitchCompat and a text label. The switch is used when the entity has an
     * indicator, is not a vacuum and the caller passed a switch. Entity and sensor cards pass
     * null, so they always get text; glance rows and Update_Child_ID pass whatever Switch_ID their
     * layout contains.
     */
    private void Show_Item_State(Entity B, TextView Status_item, SwitchCompat Switch_bt, Attribute attributes)
    {

        // The status can be shown as Switch commands! or Plain text! base in the decision of the deviceClass.
        if( B.hasIndicator() && !B.isVacuum() && Switch_bt!=null )
        {
            // Show switch control.

            Switch_bt.setVisibility(View.VISIBLE);
            Status_item.setVisibility(View.INVISIBLE);

            // Enable switch
            if(B.state.toUpperCase().equals("UNAVAILABLE") || B.state.toUpperCase().equals("UNKNOWN"))
                Switch_bt.setEnabled(false);
            else
            {
                // Unavailable or unknown entities get a disabled switch whose checked state is
                // left as it was. Otherwise the switch is enabled, and only ON, in any case,
                // checks it.
                Switch_bt.setEnabled(true);

                if (B.state.toUpperCase().equals("ON"))
                    Switch_bt.setChecked(true);
                else
                    Switch_bt.setChecked(false);
            }
        }

        else
        {
            if(Switch_bt!=null) {
                // Hiding the switch frees its space, so the text label is anchored to the parent's
                // right edge. This requires Status_item to sit in a RelativeLayout.
                Switch_bt.setVisibility(View.GONE);

                //  make adjustment to text label to make it compact.
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) Status_item.getLayoutParams();
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                Status_item.setLayoutParams(params2);


            }
            // Text path. Unavailable or unknown shows "--". On and off states of an entity with a
            // device class get a wording per class. Every other state goes through Show_Text_State
            // with processed units.
            Status_item.setVisibility(View.VISIBLE);



            // Show status as text.
            if(B.state.toUpperCase().equals("UNAVAILABLE") || B.state.toUpperCase().equals("UNKNOWN") )
                Status_item.setText("--");
            //noinspection ConstantConditions
            else if(attributes.deviceClass!=null && (B.state.toUpperCase().equals("OFF") || B.state.toUpperCase().equals("ON")))
            {
                String msg;
                switch (attributes.deviceClass)
                {
                    case "moisture":
                        // Only lowercase "off" selects the first word, and any other on or off
                        // spelling selects the second. For example, moisture "off" shows "Dry" and
                        // "on" shows "Wet".
                        msg = B.state.equals("off")? "Dry" : "Wet";
                        break;

                    case "motion":
                        msg = B.state.equals("off")? "Clear" : "Detected Mov.";
                        break;

                    case "opening":
                        msg = B.state.equals("off")? "Closed" : "Opened";
                        break;

                    case "temperature":
                    case "pressure":
                    case "humidity":
                        msg = B.state + " " + Proces_Units(attributes.unitOfMeasurement);
                        break;

                    case "illuminance":
                        msg = B.state;
                        break;

                    default:
                        msg = B.state;
                }

                // Set directly, so this branch has no flash effect, unlike the Show_Text_State
                // branch below.
                Status_item.setText(msg);

            }
            else
                Show_Text_State(Proces_Units(B.attributes.unitOfMeasurement),B.state,Status_item);

        }



    }


    /**
     * Replaces only the glyph from CommonUtil.Get_Icon; unlike Set_Icon, it leaves the text color
     * as it is.
     */
    private void Update_Icon(TextView icon_item, Entity B)
    {
        icon_item.setText(CommonUtil.Get_Icon(B));
    }
    /**
     * LBLUE is set first and then overwritten by Show_Icon_Color, so the final color always
     * follows the entity's rgbColors or state.
     */
    private void Set_Icon(TextView icon_item, Entity B)
    {
        icon_item.setText(CommonUtil.Get_Icon(B));
        icon_item.setTextColor(ContextCompat.getColor(requireContext(), R.color.LBLUE));

        // Update status of the icon
        Show_Icon_Color(B,B.state,icon_item);

    }



    /**
     * Prefers the card's own name, then the entity's friendly name, and normalizes the case to
     * first character upper and the rest lower. For example, "KITCHEN lamp" becomes "Kitchen
     * lamp". When the card has no name, the friendly name must have at least one character for
     * substring(0,1).
     */
    private String Get_Card_Name(ResultResponse.Cards Crd, Entity B)
    {
        String name;
        if(Crd!=null && Crd.name!=null && Crd.name.length()>0)
        {
            name = Crd.name.substring(0,1).toUpperCase();
            name+= Crd.name.substring(1).toLowerCase();
        }
        else
        {
            name = B.getFriendlyName().substring(0,1).toUpperCase();
            name+= B.getFriendlyName().substring(1).toLowerCase();
        }

        return name;

    }

    /**
     * Delegates to MainActivity's mapping from a condition string to a drawable resource id, which
     * Glide then loads.
     */
    private int Get_Weather_Icon(String icon_name)
    {
        return MainActivity.Get_Weather_Icon(icon_name);
    }



    /**
     * Inflates the badge layout, attaches it to Parent at once and returns its Badget_CARD scroll
     * view; Build_Badget adds items to that view's Badget_ID row. A null return makes
     * Build_Badgets skip every badge.
     */
    private HorizontalScrollView Build_Badget_Header(LinearLayout Parent)
    {
        HorizontalScrollView BD = null;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout BD_L = ( LinearLayout ) inflater.inflate(R.layout.badget, Parent, false);
        if(BD_L!=null) {
            BD = BD_L.findViewById(R.id.Badget_CARD);
            Parent.addView(BD_L);
        }

        return BD;

    }

    private String Proces_Units(String UofM)
    {
        if(UofM==null)
            return null;

        // Fix the value for units:
        if(UofM.startsWith("..")){
            UofM = "\u00ba" + UofM.substring(2);}


        return UofM;
    }

    private Date Calculate_Offset_Date()
    {

        // Relies on lenient Calendar arithmetic. Subtracting MAX_HOURS_TIMEOUT from HOUR_OF_DAY
        // may go negative: at 01:30 the field becomes -2, which resolves to 22:30 of the previous
        // day. The threshold is therefore always three hours back.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY,c.get(Calendar.HOUR_OF_DAY)-MAX_HOURS_TIMEOUT);

        return c.getTime();
    }

    private void Show_Badget_Last_Changed(RelativeLayout C, String Lastchanged)
    {
        // Shading is switched by a setting read from MainActivity; when it is off, the background
        // is left untouched.
        if(!(MainActivity.Get_Shadow_Background()))
            return;


        // The last update is converted by CommonUtil.Get_TimeStampt to milliseconds and compared
        // with the threshold. An update more than three hours old gets the disabled background;
        // otherwise the background is transparent.
        Date lc = new Date(CommonUtil.Get_TimeStampt(Lastchanged));

        // Show error status on icon.
        if(lc.compareTo(Calculate_Offset_Date())<0)
            C.setBackgroundResource(R.drawable.card_disabled_background);
        else
            C.setBackgroundColor(Color.TRANSPARENT) ;

    }
    /**
     * Same rule as for badges, but a fresh card gets card_clear_background rather than
     * transparency, matching what Set_CardView_Common_Params sets.
     */
    private void Show_CardView_Last_Changed(CardView C, String Lastchanged)
    {
        // Check in config if this is enable.
        if(!(MainActivity.Get_Shadow_Background()))
            return;


        Date lc = new Date(CommonUtil.Get_TimeStampt(Lastchanged));

        // Show error status on icon.
        if(lc.compareTo(Calculate_Offset_Date())<0)
            C.setBackgroundResource(R.drawable.card_disabled_background);
        else
            C.setBackgroundResource(R.drawable.card_clear_background);


    }
    /**
     * Adds one item to the badge row. A found entity gets its name, age shading and state. It is
     * tagged with its id unless it is a camera or an automation, so those two kinds are not
     * clickable and recursiveBadgets, which matches by tag, never refreshes them. A missing entity
     * gets a yellow circle and an "ERROR" units label instead.
     */
    private void Build_Badget(HorizontalScrollView Bt, ResultResponse.Badges B)
    {
        RelativeLayout BRD_L;

        TextView units;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout BD_L = Bt.findViewById(R.id.Badget_ID);
        BRD_L = ( RelativeLayout ) inflater.inflate(R.layout.badget_item, BD_L, false);

        // Basic part.
        Entity EB = Get_BData(B.entity);

        if(EB!=null)
        {

            // Add a pointer to the actual badget, include click events.
            if(!(EB.isCamera() || EB.isAutomation()) )
            {
                // The tag must equal the entity id exactly, because recursiveBadgets compares it
                // with the event's entity id using equals.
                BRD_L.setTag(B.entity);
                Set_Detail_Info_Entity(BRD_L,EB);
            }

            // The tittle
            ((TextView) BRD_L.findViewById(R.id.Card_Tittle)).setText(EB.getFriendlyName());


            // Background. Based on preference.
            Show_Badget_Last_Changed(BRD_L, EB.lastUpdated);

            // Update content of item.
            Paint_Badget_State(BRD_L, EB);

        }

        else
        {
            BRD_L.findViewById(R.id.Circle_ID).setBackgroundResource(R.drawable.circle_yellow);
            ((TextView) BRD_L.findViewById(R.id.Card_Tittle)).setText("");
            ((TextView) BRD_L.findViewById(R.id.State_ID)).setText("--");
            units=BRD_L.findViewById(R.id.Units_ID);
            units.setBackgroundResource(R.drawable.border_yellow);
            units.setText("ERROR");

        }

        // Added in both branches, so the strip holds one item per badge entry with a non-null
        // entity, found or not.
        BD_L.addView(BRD_L);

    }
    /**
     * Update badget state.
     */
    private void Refresh_Badget_State(TextView Badget_item, Entity EB)
    {

        // Events without a new state are ignored.
        if(EB==null)
            return;


        if(EB.attributes!=null &&
                (EB.isBinarySensor() || EB.isSun() || EB.isPerson()) )
        {
            if(EB.attributes.icon!=null) {

                // Set Icon... according to status.
                Update_Icon(Badget_item, EB);
            }
            else
                Set_Text_With_Flash(Badget_item,EB.state);
        }
        else
            Set_Text_With_Flash(Badget_item,EB.state);
    }

    /**
     * Show the status of the badget.
     */
    private  void Paint_Badget_State(RelativeLayout BRD_L, Entity EB)
    {
        // Check if need to show icon or not.
        TextView iIcon = BRD_L.findViewById(R.id.Circle_ID);
        TextView istat = BRD_L.findViewById(R.id.State_ID);

        // Set cirlce color and Icon
        if(EB.isBinarySensor() || EB.isSun() || EB.isPerson())
        {
            // Binary sensors, sun and person show a glyph in the state view inside a blue circle,
            // with units hidden. The last setTextColor leaves the glyph black, after Set_Icon and
            // Show_Icon_Color have colored it.
            BRD_L.findViewById(R.id.Units_ID).setVisibility(View.GONE);

            Set_Icon(istat,EB);

            // Set the color
            Show_Icon_Color(EB,EB.state,istat);
            istat.setTextColor(Color.BLACK);

            iIcon.setBackgroundResource(R.drawable.circle_blue);

        }
        else
        {
            TextView units;


            // Clear the graphics
            istat.setTypeface(null);
            // Other entities show plain state text at size 14 with the default typeface, in the
            // plain circle.
            istat.setTextSize(14);

            // Show state with text and units:
            iIcon.setBackgroundResource(R.drawable.circle);
            units=BRD_L.findViewById(R.id.Units_ID);

            // Units appear only when the entity has them, after Proces_Units. The state shows "-"
            // when unavailable or unknown. Attributes must be non-null here.
            if(EB.attributes.unitOfMeasurement!=null) {
                units.setText(Proces_Units(EB.attributes.unitOfMeasurement));
                units.setVisibility(View.VISIBLE);
            }
            else
                units.setVisibility(View.GONE);

            if(EB.state.toUpperCase().equals("UNAVAILABLE") || EB.state.toUpperCase().equals("UNKNOWN"))
                istat.setText("-");
            else
                istat.setText(EB.state);
        }

    }


    private CardView CreateCardView_Weather(LinearLayout G, Entity EB)
    {

        String Tittle = EB.getFriendlyName();
        String state = EB.state;
        String tmp = EB.attributes.temperature;

        if(tmp==null) tmp="";

        if(EB.attributes.unitOfMeasurement!=null) tmp+=" ";

        String temperature = EB.attributes.unitOfMeasurement != null ? tmp+ Proces_Units(EB.attributes.unitOfMeasurement) : tmp +"\u00baC";

        // Add the Container
        LinearLayout item_container = G;

        // Install the weather card
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardView C = (CardView) inflater.inflate(R.layout.card_weather, item_container, false);
        if(C!=null)
        {
            C.setTag(EB.entityId);

            // 1.1 Status Icon: Status, temperature, cond, city
            ImageView IC= C.findViewById(R.id.Weather_ICON);
            // Glide loads the resource id chosen from the state string, bound to this fragment's
            // lifecycle.
            Glide.with(this).load(Get_Weather_Icon(state)).into(IC);

            // 1.2 Status item: Status, temperature, cond, city
            TextView current = C.findViewById(R.id.Status_ID);
            // State and title are capitalized the same way as in Get_Card_Name, so both must be
            // non-empty.
            current.setText(String.valueOf(state.substring(0,1).toUpperCase()));
            current.append(state.substring(1).toLowerCase());


            // 2: Description item: Status, temperature, cond, city
            TextView description = C.findViewById(R.id.City_ID);
            description.setText(String.valueOf(Tittle.substring(0,1).toUpperCase()));
            description.append(Tittle.substring(1).toLowerCase());

            // 3: Temperature : Status, temperature, cond, city
            TextView Temper = C.findViewById(R.id.Tempe_ID);
            Temper.setText(temperature);


            // 4: Forecast values.
            if(EB.attributes.Forecast!=null)
            {

                // Check the day of the week and format:
                if(EB.attributes.Forecast.size()>0)
                {
                    // Forecast slots are filled in list order, and the slots past the list size
                    // are hidden with Disable_ForeCast. For example, two entries fill slots 1 and
                    // 2 and hide 3 and 4. A null or empty list hides the whole Rel_Weather_ID
                    // block instead.
                    foreCast F = EB.attributes.Forecast.get(0);
                    // Each entry's datetime is turned into milliseconds and formatted with the
                    // "EEEE" pattern, the full weekday name in the device locale.
                    String DAY = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(F.datetime)));
                    ((TextView) C.findViewById(R.id.Fore_Day_1)).setText(DAY);
                    ((TextView) C.findViewById(R.id.Fore_Temp_1)).setText(F.temperature + "\u00ba");
                    ((TextView) C.findViewById(R.id.Fore_Min_1)).setText(F.templow + "\u00ba");

                    // Show weather icon.
                    ImageView ICF1 = C.findViewById(R.id.Fore_IC_1);
                    Glide.with(this).load(Get_Weather_Icon(F.condition)).into(ICF1);

                    if(EB.attributes.Forecast.size()>1)
                    {
                        F = EB.attributes.Forecast.get(1);
                        DAY = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(F.datetime)));
                        ((TextView) C.findViewById(R.id.Fore_Day_2)).setText(DAY);
                        ((TextView) C.findViewById(R.id.Fore_Temp_2)).setText(F.temperature + "\u00ba");
                        ((TextView) C.findViewById(R.id.Fore_Min_2)).setText(F.templow + "\u00ba");
                        // Show weather icon.
                        ImageView ICF2 = C.findViewById(R.id.Fore_IC_2);
                        Glide.with(this).load(Get_Weather_Icon(F.condition)).into(ICF2);

                        if(EB.attributes.Forecast.size()>2)
                        {
                            F = EB.attributes.Forecast.get(2);
                            DAY = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(F.datetime)));
                            ((TextView) C.findViewById(R.id.Fore_Day_3)).setText(DAY);
                            ((TextView) C.findViewById(R.id.Fore_Temp_3)).setText(F.temperature + "\u00ba");
                            ((TextView) C.findViewById(R.id.Fore_Min_3)).setText(F.templow + "\u00ba");
                            // Show weather icon.
                            ImageView ICF3 = C.findViewById(R.id.Fore_IC_3);
                            Glide.with(this).load(Get_Weather_Icon(F.condition)).into(ICF3);

                            if(EB.attributes.Forecast.size()>3)
                            {
                                F = EB.attributes.Forecast.get(3);
                                DAY = (String) DateFormat.format("EEEE", new Date(CommonUtil.Get_TimeStampt(F.datetime)));
                                ((TextView) C.findViewById(R.id.Fore_Day_4)).setText(DAY);
                                ((TextView) C.findViewById(R.id.Fore_Temp_4)).setText(F.temperature + "\u00ba");
                                ((TextView) C.findViewById(R.id.Fore_Min_4)).setText(F.templow + "\u00ba");
                                // Show weather icon.
                                ImageView ICF4 = C.findViewById(R.id.Fore_IC_4);
                                Glide.with(this).load(Get_Weather_Icon(F.condition)).into(ICF4);
                            }
                            else
                                Disable_ForeCast(C,4);
                        }
                        else
                        {
                            Disable_ForeCast(C,3);
                            Disable_ForeCast(C,4);
                        }
                    }
                    else
                    {
                        Disable_ForeCast(C,2);
                        Disable_ForeCast(C,3);
                        Disable_ForeCast(C,4);
                    }
                }
                else
                    C.findViewById(R.id.Rel_Weather_ID).setVisibility(View.GONE);
            }
            else
                C.findViewById(R.id.Rel_Weather_ID).setVisibility(View.GONE);
        }

        // The entity is passed in, so the card gets age shading and a click that opens the detail
        // activity.
        this.Set_CardView_Common_Params(C,EB);
        return C;
    }

    /**
     * Hides the four views of one forecast slot with INVISIBLE, so the row keeps its spacing.
     * Counters outside 1 to 4 do nothing.
     */
    private void Disable_ForeCast(CardView C,int counter)
    {
        switch(counter)
        {
            case 1:
                C.findViewById(R.id.Fore_Day_1).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Temp_1).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Min_1).setVisibility(View.INVISIBLE);
                // Show weather icon.
                C.findViewById(R.id.Fore_IC_1).setVisibility(View.INVISIBLE);
                break;

            case 2:
                C.findViewById(R.id.Fore_Day_2).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Temp_2).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Min_2).setVisibility(View.INVISIBLE);
                // Show weather icon.
                C.findViewById(R.id.Fore_IC_2).setVisibility(View.INVISIBLE);
                break;

            case 3:
                C.findViewById(R.id.Fore_Day_3).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Temp_3).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Min_3).setVisibility(View.INVISIBLE);
                // Show weather icon.
                C.findViewById(R.id.Fore_IC_3).setVisibility(View.INVISIBLE);
                break;
            case 4:
                C.findViewById(R.id.Fore_Day_4).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Temp_4).setVisibility(View.INVISIBLE);
                C.findViewById(R.id.Fore_Min_4).setVisibility(View.INVISIBLE);
                // Show weather icon.
                C.findViewById(R.id.Fore_IC_4).setVisibility(View.INVISIBLE);
                break;
        }


    }

    /**
     * Shows the state with processed units as text and sets the gauge value to the state rounded
     * to the nearest integer, so "21.6" gives 22. A state that does not parse as a float, such as
     * "unavailable", leaves the value at 0. Returns early for a card without a gauge view;
     * attributes must be non-null.
     */
    private void Set_Gauge_Data(CustomGauge G, Entity EB)
    {
        if(G==null)
            return;

        //Finally set the Value.
        if(EB.attributes.unitOfMeasurement!=null)
            G.Set_Value_Text(EB.state+" "+Proces_Units(EB.attributes.unitOfMeasurement));
        else
            G.Set_Value_Text(EB.state);

        int val=0;

        // Non numeric states keep the value at 0.
        try {
            val = (Math.round(Float.parseFloat(EB.state)));
        }
        catch(Exception ex)
        {
            // Do nothing.
        }

        G.setValue(val);

    }

    /**
     * Scales the current layout height, so 400 px times 1.5 becomes 600 px. The view must sit in a
     * FrameLayout for the params cast.
     */
    private void Set_Height_Image(MjpegView Image,float factor)
    {
        FrameLayout.LayoutParams relativeLayoutParams = (FrameLayout.LayoutParams) Image.getLayoutParams();
        relativeLayoutParams.height = (int) (relativeLayoutParams.height * factor);
        Image.setLayoutParams(relativeLayoutParams);

    }

    /**
     * Gauge card. The range defaults to 0..100, and the gauge is a 180 degree arc starting at 180
     * degrees. Sizes split the pager width among total_cards: a 1080 px pager with two cards gives
     * (1080 - 30) / 2 = 525, a stroke of 525 / 35 = 15, and a height of five strokes. A
     * total_cards above 1 shrinks the title to size 10.
     */
    private CardView CreateCardView_Gauge(LinearLayout G, ResultResponse.Cards Crd, Entity EB,int total_cards)
    {
        int max = 100;
        int min = 0;

        // We need to treat the gauge ourself.

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout item_container = G;
        CardView C = null;

        // Choose appropriate XML file.
        C = (CardView)  inflater.inflate(R.layout.card_gauge, item_container, false);

        // Max and min are rounded to whole numbers, for example "10.5" to 11. When they are
        // absent the range stays 0 to 100.
        if(Crd.max!=null) max = Math.round(Float.parseFloat(Crd.max));
        // Crd.max and Crd.min must parse as floats when present, because Float.parseFloat throws
        // otherwise. Both are rounded, so "10.5" gives 11.
        if(Crd.min!=null) min = Math.round(Float.parseFloat(Crd.min));



        if(C!=null)
        {
            C.setTag(EB.entityId);

            // Get custom gauge and settings.
            CustomGauge GG = C.findViewById(R.id.Gauge_ID);
            TextView tittle = C.findViewById(R.id.Card_Tittle);

            // Smaller tittle in multiple card scenario.
            if(total_cards>1)
                tittle.setTextSize(10);


            if(Crd.name!=null)
                tittle.setText(Crd.name);
            else
                tittle.setText(EB.getFriendlyName());

            float widget_Height_pc = 35;
            // Get_Widh_Page returns an int, so the subtraction and division are integer arithmetic
            // before the cast to float.
            float Gauge_pc_w =  (float) ((Get_Widh_Page() -30)/total_cards);
            float Gauge_sw = Gauge_pc_w/widget_Height_pc;


            // Set properties
            GG.setStartValue(min);
            GG.setEndValue(max);
            GG.setStrokeWidth(CommonUtil.pxFromDp(requireContext(),Gauge_sw));
            GG.setSweepAngle(180);
            GG.setStartAngle(180);
            GG.Set_Desired_Width(CommonUtil.pxFromDp(requireContext(),Gauge_pc_w));
            // Derived after setStrokeWidth, so it reads the stroke width already converted by
            // pxFromDp.
            GG.Set_Desired_Height((int)GG.getStrokeWidth()*5);

            //Finally set the Value.
            Set_Gauge_Data(GG,EB);

            GG.setLightEffect(true);
        }

        // Add common params
        this.Set_CardView_Common_Params(C,EB);
        return C;
    }



    /**
     * Plain entity card showing the friendly name, the state as text (no switch is passed) and the
     * icon. Common params add age shading and the detail click.
     */
    private CardView CreateCardView_Entity(LinearLayout G , Entity EB)
    {

        CardView C;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout item_container = G;
        // Choose appropriate XML file.
        C = (CardView) inflater.inflate(R.layout.card_entity, item_container, false);

        if(C!=null)
        {
            C.setTag(EB.entityId);
            TextView Title = C.findViewById(R.id.Card_Tittle);
            Title.setText(EB.getFriendlyName());


            TextView status = C.findViewById(R.id.Status_ID);
            Show_Item_State(EB, status,null,EB.attributes);


            // Pain the icon
            TextView iICON = C.findViewById(R.id.Icon_ID);
            Set_Icon(iICON,EB);

        }

        this.Set_CardView_Common_Params(C,EB);
        return C;
    }

    /**
     * Button card. columns is the number of sibling cards in the row, and a single-column card
     * gets a size 160 icon. show_icon and show_name are strings; only the exact value "false"
     * hides the icon or blanks the title.
     */
    private CardView CreateCardView_Button(LinearLayout G, ResultResponse.Cards Crd, Entity EB, int columns)
    {
        CardView C;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout item_container = G;

        // Choose appropriate XML file.
        C = (CardView) inflater.inflate(R.layout.card_button, item_container, false);

        if(C!=null)
        {
            C.setTag(EB.entityId);

            TextView iICON = C.findViewById(R.id.Icon_ID);


            // Pain the icon
            Set_Icon(iICON,EB);
            if(columns==1)
                iICON.setTextSize(160);


            // Big item scenario. Show text status.
            Show_Icon_Color(EB,EB.state,iICON);

            // Turn on/off icon from XML file.
            if(Crd.show_icon!=null && Crd.show_icon.equals("false")) {
                iICON.setVisibility(View.GONE);
            }
            else
                iICON.setVisibility(View.VISIBLE);




            // Default action is toggle, if no action is specified.... Server did not send the default.
            String TapAction = this.Get_Tap_Action(Crd);
            // A long press falls back to more-info, so it opens the detail screen unless the card
            // names another hold action.
            String HoldAction = this.Get_Hold_Action(Crd);


            TextView iTitle = C.findViewById(R.id.Card_Tittle);
            String name = this.Get_Card_Name(Crd,EB);

            if(Crd.show_name!=null && Crd.show_name.equals("false")) {
                iTitle.setText("");
            }
            else {
                iTitle.setText(name);
            }

            // The tap and hold listeners are set here. Common params below get a null entity, so
            // they do not replace this click listener with the detail click.
            this.Process_Actions(C,EB,TapAction,HoldAction,Crd.entity);

        }
        // Runs outside the null check, as does the Add_Switch call below, which registers the
        // entity as a switch device and, in landscape, as a shortcut.
        this.Set_CardView_Common_Params(C,null);

        // Add to the shortcuts secction.
        this.Add_Switch(EB,Crd);

        return C;
    }

    /**
     * Light card that reuses the button layout, with the same sizing and actions as a button card.
     * The icon is always shown, the title is set only for a non-empty name, and the entity is
     * registered as a light.
     */
    private CardView CreateCardView_Light(LinearLayout G,ResultResponse.Cards Crd, Entity EB,int columns)
    {

        // Just use the button layout.
        CardView C;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout item_container = G;

        // Choose appropriate XML file.
        C = (CardView) inflater.inflate(R.layout.card_button, item_container, false);

        if(C!=null)
        {
            C.setTag(EB.entityId);

            TextView iICON = C.findViewById(R.id.Icon_ID);
            Set_Icon(iICON,EB);
            if(columns==1)
                iICON.setTextSize(160);

            // Update status
            Show_Icon_Color(EB,EB.state,iICON);
            iICON.setVisibility(View.VISIBLE);



            // Default action is toggle, if no action is specified.... Server did not send the default.
            String TapAction = this.Get_Tap_Action(Crd);
            String HoldAction = this.Get_Hold_Action(Crd);


            TextView iTitle = C.findViewById(R.id.Card_Tittle);
            String name = this.Get_Card_Name(Crd,EB);

            if(name.length()>0 ) {
                iTitle.setText(name);

            }
            this.Process_Actions(C,EB,TapAction,HoldAction,Crd.entity);

        }

        this.Set_CardView_Common_Params(C,null );


        // Add to the shortcuts secction.
        this.Add_Light(EB,Crd);
        return C;

    }

    /**
     * Thermostat card with a seek arc for the target temperature, turn-on and turn-off controls,
     * and a title that opens the detail screen on tap and hold.
     */
    private CardView CreateCardView_Thermostat(LinearLayout G,ResultResponse.Cards Crd, Entity EB)
    {

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout item_container = G;

        // Item template.
        CardView CV = (CardView) inflater.inflate(R.layout.card_thermostat, item_container, false);

        // Add the seekbar events
        if(CV!=null)
        {
            CV.setTag(EB.entityId);

            // Add new Seekbar
            MSeekArc B_Temp = CV.findViewById(R.id.Temp_ID);
            if(B_Temp!=null) {
                B_Temp.setOnSeekArcChangeListener(new MSeekArc.OnSeekArcChangeListener() {
                    @Override
                    public void onProgressChanged(MSeekArc seekArc, float progress, boolean fromUser) {
                        // While dragging, the target label shows the arc's progress as a float
                        // string; 21.5 shows "21.5".
                        TextView tmp = CV.findViewById(R.id.Target_Temp_ID);
                        tmp.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(MSeekArc seekArc) {

                    }

                    @Override
                    public void onStopTrackingTouch(MSeekArc seekArc) {

                        // The new target is sent only on release, as a set_temperature call for
                        // the card's entity with the arc's progress. Intermediate positions are
                        // never sent.
                        String Entity = EB.getFriendlyDomainName();

                        // Sets the Temperature of the thermostate.
                        MainActivity.mService.Service_Thermostate_Temperature(Entity,"set_temperature",Crd.entity,
                                String.valueOf(seekArc.getProgress()));

                    }
                });
            }

            // Populate defaults:
            Show_Thermostate_Mode(CV,EB);

            // Enable or disable the state
            TextView stats = CV.findViewById(R.id.Enable_Thermo);
            stats.setOnClickListener(view -> {

                String Entity=EB.getFriendlyDomainName();
                // Sends turn_on through MainActivity's service with the entity's domain name. The
                // card itself is not changed here; Update_Child_ID repaints it through
                // Show_Thermostate_Mode when an event for the entity arrives.
                MainActivity.mService.Trogle_Button(Entity,"turn_on",Crd.entity);
            });

            // Disable action
            stats = CV.findViewById(R.id.Disable_Thermo);
            stats.setOnClickListener(view -> {

                String Entity=EB.getFriendlyDomainName();
                MainActivity.mService.Trogle_Button(Entity,"turn_off",Crd.entity);
            });


            // Click of more-Info.
            TextView iTitle = CV.findViewById(R.id.Card_Tittle);
            String name = this.Get_Card_Name(Crd,EB);

            if(name.length()>0)
                iTitle.setText(name);

            // Both tap and hold are fixed to more-info, so the card opens details instead of
            // toggling.
            this.Process_Actions(CV,EB,"more-info","more-info",Crd.entity);

        }

        this.Set_CardView_Common_Params(CV,null);
        return CV;


    }

    /**
     * Fills the thermostat views from the entity. Update_Child_ID also calls it for any card with
     * a Target_Temp_ID view, so it only sets values; listeners stay as CreateCardView_Thermostat
     * attached them.
     */
    private void Show_Thermostate_Mode(CardView CV,Entity EB)
    {

        // Setup basic data
        TextView own_temp = CV.findViewById(R.id.Tempe_ID);
        if(EB.attributes.currentTemperature==null)
            own_temp.setText("0");
        else
            own_temp.setText(EB.attributes.currentTemperature.toString());

        if(EB.attributes.unitOfMeasurement!=null)
            own_temp.append(EB.attributes.unitOfMeasurement);
        else
            own_temp.append("\u00ba");


        TextView target_temp = CV.findViewById(R.id.Target_Temp_ID);
        target_temp.setText(EB.attributes.temperature);

        // Steady status / Heat /Cool.
        TextView status = CV.findViewById(R.id.State_ID);
        // The hvac_action text is replaced only when present, so an update without it keeps the
        // previous text.
        if(EB.attributes.hvac_action!=null)
            status.setText(EB.attributes.hvac_action);

        // Calculate the appropriate icon.
        TextView stats = CV.findViewById(R.id.Enable_Thermo);
        Show_Icon_Color(EB.state,stats);

        // The enable control shows one of two icon-font glyphs, depending on whether the modes
        // list contains "heat". Without a modes list, the first glyph is used.
        if(EB.attributes.hvac_modes!=null)
        {
            if(EB.attributes.hvac_modes.contains("heat"))
                stats.setText("\uf238");
            else
                stats.setText("\uf716");

        }
        else
            stats.setText("\uf238");

        // Show the semaphore, according to the preference.
        MSeekArc B_Temp = CV.findViewById(R.id.Temp_ID);
        if(B_Temp!=null) {
            // maxTemp and minTemp must be non-null, because toString is called on them. The cast
            // truncates both toward zero for the arc, so 7.5 becomes 7 and 35.9 becomes 35.
            float max = CommonUtil.Get_Float(EB.attributes.maxTemp.toString());
            float min = CommonUtil.Get_Float(EB.attributes.minTemp.toString());

            B_Temp.setMin((int) min);
            B_Temp.setMax((int) max);
            // The progress keeps the fractional target. An OFF state, in any case, colors the arc
            // Thermo_OFF; every other state uses Thermo_ON.
            float temper = CommonUtil.Get_Float(EB.attributes.temperature);
            // Show extra
            B_Temp.setProgress(temper);
            // Show OFF as other color!
            if(EB.state.toUpperCase().equals("OFF"))
                B_Temp.setProgressColor(ContextCompat.getColor(requireContext(),R.color.Thermo_OFF));
            else
                B_Temp.setProgressColor(ContextCompat.getColor(requireContext(),R.color.Thermo_ON));

        }
    }

    /**
     * Takes the tap action from the card's tap-action object, or "toggle" when the card, the
     * object or its action is null. Process_Actions uses this string as the service name.
     */
    private String Get_Tap_Action(ResultResponse.Cards Crd)
    {
        String TapAction;

        // Default action is toggle, if no action is specified.... Server did not send the default.
        TapAction = "toggle";

        if(Crd!=null && Crd.TA!=null && Crd.TA.action!=null)
            TapAction = Crd.TA.action;

        return TapAction;

    }

    private String Get_Hold_Action(ResultResponse.Cards Crd)
    {

        String HoldAction;

        // Default action is more-info, if no action is specified.... Server did not send the default.
        HoldAction = "more-info";

        if(Crd!=null && Crd.HA!=null && Crd.HA.action!=null)
            HoldAction = Crd.HA.action;

        return HoldAction;

    }


    /**
     * Process actions!
     */

    private void Process_Camera_Actions(CardView C,Entity EB)
    {

        // Set the click event
        C.setOnClickListener(v -> {
            // The card is disabled only while the detail activity is being started, because the
            // listener re-enables it before returning.
            C.setEnabled(false);

            // Popup the Camera details.
            Set_Common_Detail_Camera_Data(EB);

            C.setEnabled(true);

        });


    }
    /**
     * Wires a card's tap and long press. A tap action of "more-info" opens the detail activity.
     * Any other string, such as "toggle" or "turn_on", is sent as the service name through
     * Trogle_Button with the entity's domain name and EntityPointer. A long-press listener is
     * added only for "more-info".
     */
    private void Process_Actions(CardView C,Entity EB, String TapAction, String HoldAction,String EntityPointer)
    {

        Show_Debug("Action","Tap Action: "+TapAction+" - Hold Action: "+HoldAction);

        // Set the click event
        if(TapAction.equals("more-info")) {
            C.setOnClickListener(v -> {
                C.setEnabled(false);

                // Popup the details.
                Set_Common_Detail_Data(EB);

                C.setEnabled(true);

            });
        }
        else
            // Click is used to fire action, not header.(Services)
            C.setOnClickListener(v -> {

                 // TapAction and EntityPointer are captured from this call, so each card sends its
                 // own action for its own entity.
                 String Entity =EB.getFriendlyDomainName();
                 MainActivity.mService.Trogle_Button(Entity,TapAction,EntityPointer);
            });


        Show_Debug("Set Entity Detail...","Ent: "+EB.getFriendlyName());

        // Add long click for holdattions too.
        if(HoldAction.equals("more-info")) {
            C.setOnLongClickListener(v -> {
                C.setEnabled(false);

                // Popup the details.
                Set_Common_Detail_Data(EB);

                C.setEnabled(true);

                return true;
            });
        }


    }

    /**
     * Sensor card with icon, normalized name and state text. MainActivity.Get_Api_Historic fills
     * the card with history, using its progress bar, Crd.hours_to_show and Crd.detail.
     */
    private CardView CreateCardView_Sensor(LinearLayout G, ResultResponse.Cards Crd, Entity EB)
    {
        LinearLayout item_container;
        CardView C;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        item_container = G;

        // Choose appropriate XML file.
        C = (CardView) inflater.inflate(R.layout.card_sensor, item_container, false);

        // Load the graphics.
        if(C!=null)
        {

            C.setTag(EB.entityId);

            TextView iICON = C.findViewById(R.id.Icon_ID);
            Set_Icon(iICON,EB);

            // Get the name.
            TextView iTitle = C.findViewById(R.id.Card_Tittle);
            String name = this.Get_Card_Name(Crd,EB);
            iTitle.setText(name);

            // Set on/off if required.
            TextView status = C.findViewById(R.id.Status_ID);
            Show_Item_State(EB, status,null,EB.attributes);


            // Show details progress bar.
            ProgressBar PG = C.findViewById(R.id.PG_ID);

            // Load Historic records.
            MainActivity.Get_Api_Historic(getContext(),PG,C,EB.entityId, Crd.hours_to_show,Crd.detail);
        }

        this.Set_CardView_Common_Params(C,EB);
        return C;
    }

    /**
     * Markdown card whose title and content are each shown only when present and hidden with GONE
     * otherwise. The content background is made transparent so the card background shows through.
     * It gets no entity, so no age shading or click.
     */
    private CardView CreateCardView_MarkDown(LinearLayout G,ResultResponse.Cards Crd)
    {
        CardView C;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout item_container = G;

        // Choose appropriate XML file.
        C = (CardView) inflater.inflate(R.layout.card_markdown, item_container, false);

        RelativeLayout Rel = C.findViewById(R.id.Rel_ID);
        if(Rel!=null)
        {
            TextView tittle = Rel.findViewById(R.id.card_Tittle);
            MarkdownView content = Rel.findViewById(R.id.card_Content);

            if(Crd.title!=null) {
                tittle.setText(Crd.title);
                tittle.setVisibility(View.VISIBLE);
            }
            else
                tittle.setVisibility(View.GONE);

            if(Crd.content!=null) {
                content.loadMarkdown(Crd.content);
                content.setBackgroundColor(Color.TRANSPARENT);
                content.setVisibility(View.VISIBLE);
            }
            else
                content.setVisibility(View.GONE);

        }

        // Set common params.
        this.Set_CardView_Common_Params(C,null);

        return C;
    }

    /**
     * Alarm panel card with the entity icon and name, plus two buttons that only play a 300 ms
     * scale from 1.0 to 0.7 and back. Neither button calls the service.
     */
    private CardView CreateCardView_AlarmPanel(LinearLayout G, Entity EB)
    {
        LinearLayout item_container;
        CardView C;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        item_container = G;

        // Choose appropriate XML file.
        C = (CardView) inflater.inflate(R.layout.card_alarmpanel, item_container, false);

        // Load the graphics.
        if(C!=null)
        {
            C.setTag(EB.entityId);

            TextView iICON = C.findViewById(R.id.State_ID);
            Set_Icon(iICON,EB);

            TextView Tittle = C.findViewById(R.id.Alarm_ID);
            Tittle.setText(EB.getFriendlyName());

            Button btn1 = C.findViewById(R.id.Btn1_ID);
            btn1.setOnClickListener(v -> {
                // Large popup button..

                Animator scaleAlarm = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.7f, 1.0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.7f, 1.0f));
                scaleAlarm.setDuration(300);
                scaleAlarm.start();

            });

            Button btn2 = C.findViewById(R.id.Btn2_ID);
            btn2.setOnClickListener(v -> {
                // Large popup button..

                Animator scaleAlarm = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.7f, 1.0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 0.7f, 1.0f));
                scaleAlarm.setDuration(300);
                scaleAlarm.start();

            });


        }

        this.Set_CardView_Common_Params(C,null);
        return C;
    }

    /**
     * Inflates the horizontal or vertical glance layout and attaches it to the fragment's
     * Rel_Layout itself. The card lands there even when it is built for a horizontal stack.
     */
    private CardView CreateCardView_Glance(int type)
    {

        LinearLayout Root;
        CardView C;

        // Base Root layout for Badges.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        Root = vm.findViewById(R.id.Rel_Layout);

        if(type==GLANCE_HORIZONTAL)
            C = (CardView) inflater.inflate(R.layout.card_glance, Root, false);
        else
            C = (CardView) inflater.inflate(R.layout.card_vglance, Root, false);


        this.Set_CardView_Common_Params(C,null);

        // Add to root
        Root.addView(C);

        return C;
    }

    /**
     * Camera card; the camera entity is named by Crd.camera_image, not Crd.entity. Returns null
     * before common params when that entity is unknown. When the entity has no picture, the card
     * has a title but no stream.
     */
    private CardView CreateCardView_Image(LinearLayout G,ResultResponse.Cards Crd)
    {
        CardView C=null;
        LayoutInflater inflater;
        //--------- Camera/Image Integration....

        inflater = LayoutInflater.from(getContext());
        C = (CardView) inflater.inflate(R.layout.card_camera, G, false);

        // Create the necessary setup.
        if(C!=null)
        {
            String Resource;

            Entity CAM = DatabaseManager.getEntityById(Crd.camera_image);
            if(CAM==null) return null;

            // Server relative value
            if( CAM.attributes.entityPicture!=null) {
                // The picture path is prefixed with the server address from MainActivity, and
                // "camera_proxy" becomes "camera_proxy_stream", so "/api/camera_proxy/x" becomes
                // "/api/camera_proxy_stream/x".
                Resource = MainActivity.HA_Get_Server()+ Get_Stream_Value(CAM.attributes.entityPicture);
                Uri sURi = Uri.parse(Resource);

                Show_Debug("Json result parser","Loading image..."+sURi.toString());


                // Just Normal Video:
                // Get pointer to the view.
                MjpegView mjpeg = C.findViewById(R.id.Video_ID);

                // Using the correct Aspec ration.
                // This is only to fix the horizontal view
                // this should be responsability of the fragment container.
                if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
                   Set_Height_Image(mjpeg,1.5f);

                // Create a standard view
                ProgressBar pb = C.findViewById(R.id.PG_ID);
                // In landscape the video height was scaled by 1.5 just above. The viewer
                // configured here is then added to Camera_viewer, so onResume and onPause start
                // and stop it.
                mjpeg.setEntity(CAM.entityId);
                mjpeg.setMode(MjpegView.MODE_BEST_FIT);
                mjpeg.setAdjustHeight(true);
                mjpeg.setUrl(sURi.toString());


                // Set progress bar if required. Attempt of detect the  right time of loading.
                mjpeg.setProgressBar(pb);

                // each camera has 1 stream... so..
                Camera_viewer.add(mjpeg);

                // Add click event for large card viewer...
                this.Process_Camera_Actions(C,CAM);
            }

            TextView iTitle = C.findViewById(R.id.Card_Tittle);
            if(Crd.title!=null)
            {
                iTitle.setText(Crd.title);
                iTitle.setVisibility(View.VISIBLE);
            }
            else
                iTitle.setVisibility(View.INVISIBLE);

        }
        this.Set_CardView_Common_Params(C,null);
        return C;
    }

    /**
     * String.replace changes every occurrence, so a path containing the text twice has both
     * replaced.
     */
    private String Get_Stream_Value(String resource)
    {
        return resource.replace("camera_proxy","camera_proxy_stream");
    }
    private void Set_CardView_Common_Params(CardView CV,Entity EB)
    {

        this.Set_CardView_Common_Params(CV,EB,true);
    }

    /**
     * Applies the shared card look: full width, wrap height, raw-pixel margins of 6 left and right
     * and 5 top and bottom, padding 25, radius 10 and elevation 6, on the clear background. With
     * an entity and apply_entity true, it also applies age shading and a detail click that
     * replaces any click listener set earlier.
     */
    private void Set_CardView_Common_Params(CardView CV,Entity EB, boolean apply_entity)
    {

        // Add Params; Layout_gravity supports weight var, and layout_margin supports pixels and does not support automatic density!
        FrameLayout.LayoutParams Lparam =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, // Parent size
                        FrameLayout.LayoutParams.WRAP_CONTENT // Dependent to the content.
                );

        Lparam.leftMargin = 6;
        Lparam.rightMargin = 6;
        Lparam.topMargin = 5;
        Lparam.bottomMargin = 5;
        CV.setLayoutParams(Lparam);


        CV.setPadding(25, 25, 25, 25);
        CV.setRadius(10);
        CV.setMaxCardElevation(6);
        CV.setBackgroundResource(R.drawable.card_clear_background);


       if(EB!=null && apply_entity)
       {
           // Show background based on the last changed!
           this.Show_CardView_Last_Changed(CV, EB.lastUpdated);

           //----------- SET EVENT HANDLERS
           this.Set_Detail_Info_Entity(CV, EB);
       }


    }

    /**
     * A click opens the detail activity for the entity; the view is disabled only during that
     * call.
     */
    private void Set_Detail_Info_Entity(CardView Item, Entity EB)
    {
        Show_Debug("Set Entity Detail...","Ent: "+EB.getFriendlyName());
        Item.setOnClickListener(v -> {
            Item.setEnabled(false);

            // Common detail dialog.
            this.Set_Common_Detail_Data(EB);

            Item.setEnabled(true);

        });

    }

    /**
     * Same detail click for glance rows and badges, which are RelativeLayouts.
     */
    private void Set_Detail_Info_Entity(RelativeLayout Item, Entity EB)
    {
        Show_Debug("Set Entity Detail...","Ent: "+EB.getFriendlyName());
                Item.setOnClickListener(v -> {
                    Item.setEnabled(false);

                    // Common detail dialog.
                    this.Set_Common_Detail_Data(EB);
                    Item.setEnabled(true);

        });

    }
    /**
     * Opens the camera detail activity with the entity id under the "Entity" extra and a
     * slide-in-left, slide-out-right transition.
     */
    private void Set_Common_Detail_Camera_Data(Entity EB)
    {

        // Call the activity.
        Intent details = new Intent(getActivity(), ShowDetailCameraActivity.class);
        details.putExtra("Entity",EB.entityId);
        startActivity(details);

        // Enable animation.
        requireActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    private void Set_Common_Detail_Data(Entity EB)
    {

        // Call the activity.
        Intent details = new Intent(getActivity(), ShowDetailActivity.class);
        details.putExtra("Entity",EB.entityId);
        startActivity(details);

        // Enable animation.
        requireActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Width in pixels of the activity's view_pager. It is 0 until that view has been laid out,
     * which makes the width formulas that use it yield zero or negative sizes.
     */
    private int Get_Widh_Page()
    {
        View rVp = requireActivity().findViewById(R.id.view_pager);
        return rVp.getWidth();
    }

    private CardView Build_Card_Entities_HGlance(String tittle, ArrayList<ResultResponse.Entities> entities )
    {
        return Build_Card_Entities_Glance(tittle,GLANCE_HORIZONTAL,entities);
    }

    private CardView Build_Card_Entities_VGlance(String tittle, ArrayList<ResultResponse.Entities> entities)
    {
        return Build_Card_Entities_Glance(tittle,GLANCE_VERTICAL,entities);
    }

    /**
     * Builds a glance card with one row per entity, and returns null for an empty list before
     * anything is added. Every row is inflated into the card's Lay_ID container and tagged with
     * its entity id when the entity exists.
     */
    private CardView Build_Card_Entities_Glance(String tittle, int gtype, ArrayList<ResultResponse.Entities> entities)
    {

        if(entities.size()==0)
            return null;

        CardView CV_Parent = CreateCardView_Glance(gtype);
        CV_Parent.setTag("GLANCE");

        // Set the tittle!
        RelativeLayout Rel = CV_Parent.findViewById(R.id.Rel_ID);
        TextView tt_card = Rel.findViewById(R.id.card_Tittle);

        if(tittle!=null) {
            tt_card.setText(tittle);
            tt_card.setVisibility(View.VISIBLE);
        }
        else
            tt_card.setVisibility(View.GONE);

        for (int i = 0; i < entities.size(); i++) {

            // Add the card onto the layout
            String Entity = entities.get(i).entity;

            RelativeLayout BRD_L;
            LinearLayout item_container;

            // Show Badget Icon.
            TextView Badget_icon;

            // Row width for horizontal glances, using integer division. A 1080 px pager with four
            // entities gives (1080 - 12) / 4 - 30 = 237 px.
            int H = (Get_Widh_Page() - 12) / entities.size() - 30;

            LayoutInflater inflater = LayoutInflater.from(getContext());
            item_container = CV_Parent.findViewById(R.id.Lay_ID);
            // Choose appropriate XML file.
            if(gtype==GLANCE_HORIZONTAL)
                BRD_L = (RelativeLayout) inflater.inflate(R.layout.glance_item, item_container, false);
            else
                BRD_L = (RelativeLayout) inflater.inflate(R.layout.glance_vitem, item_container, false);

            // Get the id.
            // Basic part.
            Entity EB = DatabaseManager.getEntityById(Entity);

            if(EB!=null)
            {
                BRD_L.setTag(entities.get(i).entity);
                TextView Title = BRD_L.findViewById(R.id.Card_Tittle);
                Title.setText(EB.getFriendlyName());

                SwitchCompat SB = BRD_L.findViewById(R.id.Switch_ID);
                TextView status = BRD_L.findViewById(R.id.Status_ID);

                if(SB!=null) {

                    // Ad the click event.
                    SB.setOnClickListener(v -> {

                        // A click on a SwitchCompat toggles it before this listener runs, so
                        // flipping it back restores the previous position. The switch then changes
                        // only when Show_Item_State handles the entity's next event, after the
                        // toggle below is sent.
                        if(SB.isChecked())
                            SB.setChecked(false);
                        else
                            SB.setChecked(true);

                        MainActivity.mService.Trogle_Button(EB.getFriendlyDomainName(),"toggle", Entity);
                    });


                    // Manage the on/off events
                    if(EB.isSwitch()) this.Add_Switch(EB,null);
                    // Lights, like the switches on the line above, are registered as devices and
                    // shortcuts with no card, so their shortcut names come from the friendly name.
                    if(EB.isLight()) this.Add_Light(EB,null);

                }

                Show_Item_State(EB, status,  SB,EB.attributes);

                // Update icon
                Badget_icon = BRD_L.findViewById(R.id.Icon_ID);
                Set_Icon(Badget_icon,EB);


                // Age shading is applied only when the row has no visible switch, which means rows
                // that show text.
                if(SB==null) // Show colored shadows only for sensors.
                    Show_Badget_Last_Changed(BRD_L, EB.lastUpdated);
                else if(SB.getVisibility()!=View.VISIBLE) // Show colored shadows only for sensors.
                    Show_Badget_Last_Changed(BRD_L, EB.lastUpdated);
                // Add click event for dialog.
                this.Set_Detail_Info_Entity(BRD_L,EB);
            }
            else
            {
                // For a missing entity, the row shows the id on up to three lines on the LKRD
                // background and hides the icon and status. The row is not tagged, so updates
                // never reach it.
                TextView b= BRD_L.findViewById(R.id.Card_Tittle);
                b.setMaxLines(3);
                b.setSingleLine(false);
                b.setText("Entity not available: ");
                b.append(Entity);
                b.setBackgroundColor(ContextCompat.getColor(requireContext(),R.color.LKRD));

                Badget_icon = BRD_L.findViewById(R.id.Icon_ID);
                Badget_icon.setVisibility(View.GONE);
                TextView badget_status = BRD_L.findViewById(R.id.Status_ID);
                badget_status.setVisibility(View.GONE);

            }

            // Only horizontal rows get an explicit width. The params are LinearLayout params
            // because the row was inflated for the Lay_ID LinearLayout.
            if(gtype==GLANCE_HORIZONTAL) {
                LinearLayout.LayoutParams aux_param = (LinearLayout.LayoutParams) BRD_L.getLayoutParams();
                aux_param.width = H;
                BRD_L.setLayoutParams(aux_param);
            }

            // Add to the parent.
            item_container.addView(BRD_L);

        }


        return CV_Parent;

    }

    /**
     * Picture glance: the camera card goes into Rel_Layout first and the glance below it. Returns
     * the camera card, or null when the camera entity is unknown; Build_Lovelace_Cards then adds
     * an unsupported-card label even though the glance was built.
     */
    private CardView Build_Card_Entities_PGlance(String tittle,ResultResponse.Cards Card,ArrayList<ResultResponse.Entities> entities)
    {
        // l1- Load Image (camera) on top.
        // Initiate the picture entity
        LinearLayout Root = vm.findViewById(R.id.Rel_Layout);
        CardView img = CreateCardView_Image(Root,Card);
        if(img!=null)
            Root.addView(img);


        // l2- Load glance items below.
        Build_Card_Entities_Glance(tittle,GLANCE_HORIZONTAL,entities);

        return img;
    }

    /**
     * Dispatches by card type. Most types add their card to Root here, but glance, entities,
     * horizontal-stack and picture-glance attach their views to Rel_Layout themselves. temp_cards
     * is 1 for top-level cards and the stack size inside a horizontal stack. An unknown type or
     * missing entity returns null, and Build_Lovelace_Cards then adds a label card.
     */
    private CardView Build_Card_Cards(LinearLayout Root,ResultResponse.Cards Crd,int temp_cards)
    {
        CardView card = null;

        // Select appropriate handler.
        switch(Crd.type)
        {
            case "thermostat":
                Entity T = Get_BData_Thermostat(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Thermostat(Root,Crd,T);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;

            case "glance":
                card = this.Build_Card_Entities_HGlance(Crd.title, Crd.entities);
                break;

            case "entities":
                card = this.Build_Card_Entities_VGlance(Crd.title,Crd.entities);
                break;

            case "horizontal-stack":
                card = this.Build_Cards_Horizontal_Stack(Crd.card);
                break;

            case "weather-forecast":
                T = Get_BData_Weather_Forecast(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Weather(Root,T);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;


            case "light":
                T = Get_BData_Light(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Light(Root, Crd, T,temp_cards);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;

            case "button":
                T = Get_BData_Button(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Button(Root, Crd, T,temp_cards);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;

            case "entity":
                T = Get_BData_Single_Entity(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Entity(Root, T);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;

            case "picture-glance":
                card = this.Build_Card_Entities_PGlance(Crd.title, Crd, Crd.entities);
                break;

            case "gauge":
                T = Get_BData_Gauge(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Gauge(Root, Crd, T,temp_cards);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;

            case "markdown":
                card = CreateCardView_MarkDown(Root, Crd);
                Root.addView(card);
                break;

            case "sensor":
                T = Get_BData_Sensor(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Sensor(Root, Crd, T);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;

            case "alarm-panel":
                T = Get_BData_AlarmPanel(Crd);
                if(T!=null) {
                    card = this.CreateCardView_AlarmPanel(Root, T);
                    Root.addView(card);
                }
                else
                    Show_Debug("Warning","Card type not found...");
                break;

            // Crd.entity is looked up only to check that it exists; the card itself is built from
            // Crd.camera_image.
            case "picture-entity":
                T = this.Get_BData_Picture(Crd);
                if(T!=null) {
                    card = this.CreateCardView_Image(Root, Crd);
                    if(card!=null)
                        Root.addView(card);
                }
                if(card==null)
                    Show_Debug("Warning","Card type not found...");
                break;

            default:
                Show_Debug("Warning","Card type not found...");
        }
        return card;
    }


    /**
     * Builds each nested card into a horizontal_stack row, sized to full height and an even share
     * of the pager width. Returns the card from the last iteration, so a failed last card yields
     * null even when the others were built.
     */
    private CardView Build_Cards_Horizontal_Stack(ArrayList<ResultResponse.Cards> Cards)
    {

        CardView card= null;

        // General Containers
        LinearLayout Root = vm.findViewById(R.id.Rel_Layout);

        // Cards containers
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout item_container = ( LinearLayout ) inflater.inflate(R.layout.horizontal_stack, Root, false);

        // Create all available cards:
        Show_Debug("Json result parser","Processing Horizontal-stack... size ] "+Cards.size()+"]");

        for(int i=0;i<Cards.size();i++) {

                card = Build_Card_Cards(item_container,Cards.get(i),Cards.size());
                if(card!=null) {
                    // always manually set the pro-rated width.  Apparently this is necessary here.
                    ViewGroup.LayoutParams param = card.getLayoutParams();
                    // For example, a 1080 px pager with three cards gives 1080 / 3 - 12 = 348 px
                    // per card.
                    param.width = Get_Widh_Page() / Cards.size() - 12;
                    param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    card.setLayoutParams(param);
                }

        }

        // The row is attached only after all nested cards have been added to it.
        Root.addView(item_container);
        return card;
    }

    /**
     * Repaints one tagged view for an event. Item must be a CardView or a RelativeLayout, and the
     * casts tell which. A view with a gauge is redrawn from the database and nothing else changes.
     * Otherwise status text or switch, image icon, text icon and thermostat values are each
     * updated only if the view contains them.
     */
    private void Update_Child_ID(View Item, EventResponse.Event eventData )
    {

        Show_Debug("Search Entity", "Found Entity.");
        CardView Crd = null;
        RelativeLayout Brd = null;

        // Process event, and update state of buttons. including  ShortCuts.

        try{
            // A failed cast throws ClassCastException, which is caught to try the next type. Any
            // other view type ends the update.
            Crd = (CardView) Item;
        }
        catch(Exception ex)
        {
            try {
                Brd = (RelativeLayout) Item;
            }
            catch(Exception ee)
            {
                Show_Debug("Search Entity", "Invalid group type.");
                return;
            }


        }

        Show_Debug("Search Entity", "Updating status of entity: "+eventData.data.entityId);
        TextView bText;
        if(Crd!=null)
            bText = Crd.findViewById(R.id.Status_ID);
        else
            bText = Brd.findViewById(R.id.Status_ID);


        // Redraw gauge support.
        if(Crd!=null) {
            CustomGauge gauge = Crd.findViewById(R.id.Gauge_ID);
            if(gauge!=null)
            {


                // If the gauge entity is unknown, control falls through to the general updates
                // below.
                Entity EB = Get_BData_Gauge(eventData);
                if(EB!=null)
                {
                    // Set the actual data.
                    Set_Gauge_Data(gauge,EB);
                    return;
                }
            }
        }

        // Show states... text/ switches.
        if(bText!=null)
        {
            SwitchCompat Bts = null;
            if(Crd!=null)
                Bts = Crd.findViewById(R.id.Switch_ID);
            else
                Bts = Brd.findViewById(R.id.Switch_ID);

            // From here on, the event's new state, not the database, drives the text, switch,
            // icons and thermostat values.
            this.Show_Item_State(eventData.data.newState, bText, Bts,eventData.data.newState.attributes);
        }

        // Set Graphichs of the tab.
        // if not data.. use normal icon.
        ImageView B_IMG;
        if(Crd!=null)
            B_IMG = Crd.findViewById(R.id.Icon_IMG_ID);
        else
            B_IMG = Brd.findViewById(R.id.Icon_IMG_ID);

        if(B_IMG!=null) {
            // Automatic selection
            Paint_Graphich_Button(B_IMG,eventData.data.newState);
        }

        // Set current state.
        TextView bIcon;
        if(Crd!=null)
            bIcon = Crd.findViewById(R.id.Icon_ID);
        else
            bIcon = Brd.findViewById(R.id.Icon_ID);
        if(bIcon!=null) {
            Set_Icon(bIcon,eventData.data.newState);
        }


        // Thermostate
        if(Crd!=null) {
            TextView Th = Crd.findViewById(R.id.Target_Temp_ID);
            if (Th != null)
                Show_Thermostate_Mode(Crd, eventData.data.newState);
        }
        else
        {
            // Thermostate support for glance view!
            TextView Th = Brd.findViewById(R.id.Tempe_ID);
            if(Th!=null && eventData.data.newState.attributes!=null) {
                Th.setText(eventData.data.newState.attributes.temperature);
                if(eventData.data.newState.attributes.unitOfMeasurement!=null)
                    Th.append(eventData.data.newState.attributes.unitOfMeasurement);
                else
                    Th.append("\u00baC");
            }
        }
    }
    /**
     * Intercept the group events from a EventManager.
     * This function search an event in the specified Event table, and check if child is viewgroup
     * untill it is a card view.
     */

    private void recursiveShortCuts( EventResponse.Event eventData, int type )
    {
        // Walks the activity panel chosen by type and updates every shortcut tagged with the
        // event's entity id. Returns when detached or when the panel is absent.
        FragmentActivity M = this.getActivity();
        if(M==null)
            return;

        String Entity = eventData.data.entityId;


        // Warning: if the view is not LinearLayout, the app crash!
        LinearLayout r_layer =null;
        switch(type)
        {
            case TYPE_LIGHT:
                r_layer = M.findViewById(R.id.Lights_ID);
                break;
            case TYPE_SWITCH:
                r_layer = M.findViewById(R.id.Switches_ID);
                break;
        }

        if (r_layer == null)
            return;


        for (int i = 0; i < r_layer.getChildCount(); i++) {
            View child = r_layer.getChildAt(i);

            // Only direct children are checked, because Add_ShortCut adds shortcuts and label
            // cards directly to the panel. Label cards have no tag.
            if (!(child instanceof ViewGroup) )
                continue;

            // Skip label types.
            if(child.getTag()==null)
                continue;

            // Only update states.
            if (Entity.equals(child.getTag()))
                this.Update_Child_ID(child,eventData);
        }
    }

    /**
     * Finds the badge row in the given tree and refreshes the State_ID view of each item tagged
     * with the event's entity id. Several badges for the same entity are all refreshed.
     */
    private void recursiveBadgets(ViewGroup vParent, EventResponse.Event eventData)
    {

        String Entity = eventData.data.entityId;
        Object aItem_id;

        // Warning: if the view is not LinearLayout, the app crash!
        LinearLayout r_layer = vParent.findViewById(R.id.Badget_ID);
        if(r_layer == null)
            return;

        for (int i = 0; i < r_layer.getChildCount(); i++) {
            View child = r_layer.getChildAt(i);
            if (child instanceof ViewGroup)
            {
                TextView Bd_T = child.findViewById(R.id.State_ID);
                if(Bd_T!=null) {

                    aItem_id = child.getTag();

                    if(Entity.equals(aItem_id))
                        this.Refresh_Badget_State(Bd_T,eventData.data.newState);

                }
            }

        }


    }
    /**
     * Depth-first search of the card tree. A view group tagged with the entity id is updated and
     * not searched further. Every other view group, including cards tagged "GLANCE" and horizontal
     * stack rows, is searched recursively, so glance rows and stacked cards are found too.
     */
    private void recursiveLoopChildren(ViewGroup vParent, EventResponse.Event eventData) {

        String Entity = eventData.data.entityId;

        // Search for my child.
        for (int i = 0; i < vParent.getChildCount(); i++) {
            View child = vParent.getChildAt(i);

            // Search if the Vparent contain Viewgroup.
            if (child instanceof ViewGroup) {

                // Search only for viewgroup with tags.
                if (child.getTag() != null && Entity.equals(child.getTag()))
                    this.Update_Child_ID(child,eventData);
                else
                    recursiveLoopChildren((ViewGroup) child, eventData);

            }
        }
    }

    /**
     * Package-private entry point for a state-change event. Returns when detached or when no view
     * has been built. Then it updates badges, cards, switch shortcuts and light shortcuts, in that
     * order.
     */
    void UpdateFragmentItems( EventResponse.Event eventData)
    {

        if(this.getActivity()==null)
            return;

        if(this.getContext()==null)
            return;

        if (vm == null &&
                this.getView() == null)
        {
            Show_Debug("Search Entity", "View manager not found.");
            return;
        }

        LinearLayout r_layer = vm.findViewById(R.id.Rel_Layout);

        Show_Debug("Search Entity", "Entity name: " + eventData.data.entityId);
        this.recursiveBadgets(r_layer, eventData); // Badgets
        this.recursiveLoopChildren(r_layer, eventData); // Cards
        this.recursiveShortCuts(eventData,TYPE_SWITCH); // Switches
        this.recursiveShortCuts(eventData,TYPE_LIGHT); // Lights

    }


    /**
     * Builds one card per entry of the card list into Rel_Layout with temp_cards set to 1. An
     * entry without a type, or one the dispatcher could not build, gets a "Lovelace type not
     * found" label card in its place, so the order is kept.
     */
    private void Build_Lovelace_Cards( )
    {

        LinearLayout Root = vm.findViewById(R.id.Rel_Layout);

        Show_Debug("Json result parser","Parsing Lovelace Cards. ["+Fragment_View_Data.card.size()+"]");


        // Based on fragment properties.. we need to paint the lovelace cards.
        for (int i=0;i< Fragment_View_Data.card.size(); i++)
        {
            // Read the card.
            ResultResponse.Cards Crd =  Fragment_View_Data.card.get(i);

            // Check the type of cards.
            Show_Debug("Json result parser","Cards ["+Crd.entity+" - Type: "+ Crd.type+"]");

            CardView card;
            if(Crd.type!=null) {

                card = this.Build_Card_Cards(Root, Crd, 1);
                if (card==null) // Not supported element..
                    CreateCardViewProgrammatically();
            }
            else // Did not understand the card content...
                CreateCardViewProgrammatically();



        }
    }

    /**
     * Adds the badge strip only when the view has badges. Badges without an entity are skipped
     * without an error item.
     */
    private void Build_Badgets( )
    {

        LinearLayout Root = vm.findViewById(R.id.Rel_Layout);

        Show_Debug("Json result parser","Parsing Badgets. ["+Fragment_View_Data.badge.size()+"]");


        // Based on fragment properties.. we need to paint the badgets.
        if(Fragment_View_Data.badge.size()>0)
        {
            HorizontalScrollView BD = this.Build_Badget_Header(Root);
            if (BD!=null)
            {
                for (int i = 0; i< Fragment_View_Data.badge.size(); i++)
                {
                    // Read the badget.
                    ResultResponse.Badges B =  Fragment_View_Data.badge.get(i);

                    Show_Debug("Json result parser","Badget ["+B.entity+"]");

                    if(B.entity!=null)
                    {
                        Build_Badget(BD,B);
                    }



                }
            }

        }



    }
    /**
     * Placeholder card with paddings 25 and 35; both are non-zero, so Create_Label_Card styles it
     * as a normal card.
     */
    private void CreateCardViewProgrammatically()
    {

        LinearLayout Root= this.vm.findViewById(R.id.Rel_Layout);
        if(Root!=null)
            this.Create_Label_Card(Root,"Lovelace type not found",25,35);

    }

    /**
     * A zero horizontal or vertical padding selects the flat look used for panel labels: no
     * radius, no elevation, black text on a transparent background. Non-zero values get the shared
     * card look.
     */
    private void Create_Label_Card(LinearLayout root, String tittle, int horizontal, int vertical) {
        CardView cW = new CardView(requireContext());
        TextView tV = new TextView(this.getContext());
        tV.setText(tittle);
        tV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tV.setPadding(horizontal, vertical, horizontal, vertical);
        if(horizontal==0 || vertical ==0)
        {
            cW.setRadius(0);
            cW.setMaxCardElevation(0);
            tV.setTextColor(Color.BLACK);
            cW.setBackgroundColor(Color.parseColor("#00000000"));
        }
        else
            this.Set_CardView_Common_Params(cW,null);

        // Finally add childs.
        cW.addView(tV);
        root.addView(cW);
    }


    /**
     * Adds the entity to MainActivity's switch list and, in landscape, a shortcut. Both button
     * cards and glance rows call this, so the same entity can be added more than once.
     */
    private void Add_Switch(Entity entity,ResultResponse.Cards Crd)
    {
        // Add Switch...
        MainActivity.Add_Device_Item(entity,TYPE_SWITCH);
        this.Add_ShortCut(entity,Crd,TYPE_SWITCH);


    }

    private void Add_Light(Entity entity,ResultResponse.Cards Crd)
    {
        // Add Light to correct array..
        MainActivity.Add_Device_Item(entity,TYPE_LIGHT);
        this.Add_ShortCut(entity,Crd,TYPE_LIGHT);



    }

    /**
     * Creates a shortcut in the activity's switch or light panel, only in landscape and while
     * attached. When the panel's last label belongs to another fragment name, a label with this
     * fragment's name goes in first. The shortcut toggles its entity on long press only, with a
     * zoom animation; a plain click does nothing.
     */
    private void Add_ShortCut(Entity Ecard,ResultResponse.Cards Crd,int type)
    {

        // Add shortcut support... Only when on landscape.
        int Mode = getResources().getConfiguration().orientation;
        if(Mode!=Configuration.ORIENTATION_LANDSCAPE)
            return;

        FragmentActivity M = this.getActivity();
        if(M==null)
            return;

        LinearLayout lay;
        switch(type)
        {
            case TYPE_SWITCH:
                lay = M.findViewById(R.id.Switches_ID);
                if(!(Current_Switches_Tab.equals(Fragment_Name)))
                {
                    this.Create_Label_Card(lay, this.Fragment_Name,0,5);
                    Current_Switches_Tab = Fragment_Name;
                }
                break;

            case TYPE_LIGHT:
                lay = M.findViewById(R.id.Lights_ID);
                if(!(Current_Lights_Tab.equals(Fragment_Name)))
                {
                    this.Create_Label_Card(lay, this.Fragment_Name,0,5);
                    Current_Lights_Tab = Fragment_Name;
                }
                break;

            default:
                return;
        }




        CardView item;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        item = (CardView) inflater.inflate(R.layout.card_button_sc, lay, false);

        // Keep a pointer to the entity.
        item.setTag(Ecard.entityId);

        // Show paint icon and name.
        ImageView iICON = item.findViewById(R.id.Icon_IMG_ID);

        // The animation is loaded once per shortcut and reused on every long press. The initial
        // image below comes from the entity's current state.
        final Animation animScale = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in);

        // Painting as default...
        this.Paint_Graphich_Button(iICON,Ecard.state,type);

        // Get the tittle.
        TextView iTitle = item.findViewById(R.id.Card_Tittle);
        // Passing apply_entity false below skips age shading and the detail click, so the shortcut
        // gets no click listener from common params.
        String name = this.Get_Card_Name(Crd,Ecard);
        iTitle.setText(name);
        iTitle.setTextSize(14);



        // Now add the actual card.
        this.Set_CardView_Common_Params(item,Ecard,false);

        // Add to the shortcuts section.
        lay.addView(item);


        // Always set the touch event to null, since it can be refreshed twice.
        item.setOnClickListener(null);
        // The click listener is cleared first, so only this long press acts. It sends toggle
        // through the service with the entity's domain name and id.
        item.setOnLongClickListener(v -> {


            iICON.setAnimation(animScale);
            iICON.startAnimation(animScale);


            // Call the same event that long touch will do in main item..
            MainActivity.mService.Trogle_Button(Ecard.getFriendlyDomainName(),"toggle", Ecard.entityId);

            return true;
        });

    }
    /**
     * ON, in any case, shows the on image, and any other state shows the off image. Types other
     * than switch and light leave the image unchanged.
     */
    private void Paint_Graphich_Button(ImageView iICON,String state,int type)
    {
        // Update values base in type.
        switch (type)
        {
            case TYPE_SWITCH:
                if(state.toUpperCase().equals("ON"))
                    iICON.setImageResource(R.drawable.switch_on);
                else
                    iICON.setImageResource(R.drawable.switch_off);
                break;
            case TYPE_LIGHT:
                if(state.toUpperCase().equals("ON"))
                    iICON.setImageResource(R.drawable.bulb_on);
                else
                    iICON.setImageResource(R.drawable.bulb_off);
                break;
        }

    }

    /**
     * Entities that are neither switches nor lights leave the image as it is.
     */
    private void Paint_Graphich_Button(ImageView iICON,Entity E)
    {

        if(E.isSwitch())
            this.Paint_Graphich_Button(iICON,E.state,TYPE_SWITCH);
        else if(E.isLight())
            this.Paint_Graphich_Button(iICON,E.state,TYPE_LIGHT);


    }


    /**
     * All logging goes through MainActivity.Show_Debug with the given tag.
     */
    private static void Show_Debug(String TAG, String Msg)
    {
        MainActivity.Show_Debug(TAG,Msg);

    }

}
