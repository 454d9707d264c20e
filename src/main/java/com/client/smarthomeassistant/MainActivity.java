/*
 * Runs the main screen: it loads saved server settings, tries to log in to an HA server over REST,
 * and once the entity list is stored it binds DataSyncService, whose websocket results and events
 * arrive on an RxJava subject. The first result builds one tab per Lovelace view, capped at three
 * without the tabs subscription. Later state events are pushed to every tab and broadcast on
 * EventBus. Static helpers shared with other screens hold configuration, pick the local or
 * internet URL, and fetch entity history in AsyncTasks to draw charts and an event list. A billing
 * client tracks the subscription.
 */
package com.client.smarthomeassistant;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.client.smarthomeassistant.mikephil.charting.charts.BarChart;
import com.client.smarthomeassistant.mikephil.charting.charts.LineChart;
import com.client.smarthomeassistant.mikephil.charting.components.XAxis;
import com.client.smarthomeassistant.mikephil.charting.components.YAxis;
import com.client.smarthomeassistant.mikephil.charting.data.BarData;
import com.client.smarthomeassistant.mikephil.charting.data.BarDataSet;
import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;
import com.client.smarthomeassistant.mikephil.charting.data.Entry;
import com.client.smarthomeassistant.mikephil.charting.data.LineData;
import com.client.smarthomeassistant.mikephil.charting.data.LineDataSet;
import com.client.smarthomeassistant.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.client.smarthomeassistant.mikephil.charting.formatter.ValueFormatter;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.client.smarthomeassistant.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.client.smarthomeassistant.mikephil.charting.utils.Utils;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DataSyncService;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.services.EventResponse;
import com.client.smarthomeassistant.services.ResultResponse;
import com.client.smarthomeassistant.services.ServiceProvider;
import com.client.smarthomeassistant.services.rest.RxPayload;
import com.client.smarthomeassistant.ui.main.About;
import com.client.smarthomeassistant.ui.main.Automations;
import com.client.smarthomeassistant.ui.main.HA_Budgets;
import com.client.smarthomeassistant.ui.main.HA_Lovelace_Fragment;
import com.client.smarthomeassistant.ui.main.Menu_Preferences;
import com.client.smarthomeassistant.ui.main.PrivacyPolicyActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also receives purchase updates, because Connect_Billing registers it as the billing client's
 * listener. Much of its state is static, so fragments and other screens can call the getters and
 * chart helpers without a reference to the instance. Init_Varibs resets that state each time
 * onCreate runs.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    public static final int SNACK_ERROR = 0;
    public static final int SNACK_RETRY = 1;
    public static final int TYPE_SWITCH = 1;
    public static final int TYPE_LIGHT = 2;
    /**
     * The SOCKET_* codes are matched against ResultResponse.Back_Result in the service observer: 1
     * triggers a reconnect and 3 carries the initial Lovelace views. The observer's switch has no
     * case for 2.
     */
    public static final int SOCKET_RESULT = 3;
    public static final int SOCKET_EVENT = 2;
    public static final int SOCKET_DISCONNECTED = 1;
    /**
     * Name of the private SharedPreferences file that Load_Config_Data reads and Save_Config_Data
     * writes; changing it would hide settings already saved under the old name.
     */
    public static final String PREFS_NAME = "Smart_HA_UData";
    /**
     * Number of tabs built from Lovelace views while Get_Subscription_Buys is false; views past
     * this index are dropped with an error snackbar.
     */
    public static final int MAX_TABS_NO_SUBSCRIPTION = 3;
    public static Config_Data Cfg_Data;
    public static DatabaseManager Entities_DbMan;
    public static ArrayList<Items_List> Device_List;
    public static ViewPager Main_viewPager;
    /**
     * Uptime in whole seconds of the last My_Toast request, used to throttle toasts; the initial
     * -1 lets the first request through.
     */
    public static long Toast_interval;
    public static BillingClient billingClient;
    public static SkuDetails SKUDetails_TABS;
    public static boolean TABS_SUBSCRIPTION;
    /**
     * Set true only when UserLoginTask has stored the entity list; set false on disconnects,
     * stream errors, failed logins and before each new attempt.
     */
    public static boolean Connection_Status;
    /**
     * Held statically so the static Buy_Subscription has an activity to launch the billing flow
     * from.
     */
    private static AppCompatActivity MainActivity_Activity;
    private final String TABS_SKU = "unlimited_tabs";
    Toolbar Main_Toolbar;
    ActionBarDrawerToggle mDrawerToggle = null;
    Snackbar snackbar_error;
    private ProgressBar PBar_Loading;
    private EventBus bus = EventBus.getDefault();
    /**
     * Request codes for startActivityForResult. onActivityResult saves the configuration for both,
     * and only KEYS_CODE (server setup) also refreshes the title.
     */
    public static final int KEYS_CODE = 57618;
    public static final int PREFS_CODE = 57619;
    /**
     * Set from the binder in onServiceConnected and static, so Reconnect_Websocket and the
     * observer reach the same service instance. mBound records whether an unbind is still owed.
     */
    public static DataSyncService mService;
    private boolean mBound;
    /**
     * Bound by UserLoginTask.onPostExecute after a successful login. On connection it subscribes
     * to the service's event subject first and only then starts the websocket. Starting the socket
     * before subscribing could lose the initial result, and that result is what builds the tabs.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MainActivity.Show_Debug("Service", "Starting Service Connection.");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            DataSyncService.LocalBinder binder = (DataSyncService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            String WS_host = Uri.parse(HA_Get_Server()).getHost();
            int WS_port = Uri.parse(HA_Get_Server()).getPort();

            //Subscribe to RXJava Observable before the websocket starts, so no early payload is missed
            binder.getEventSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<RxPayload>() {
                @Override
                public void onSubscribe(Disposable d) {
                    MainActivity.Show_Debug("Service", "DataService OnSubscribe Event.");
                }

                // Runs on the main thread because of observeOn, so it can touch views directly.
                // Each payload is checked for a result first and for an event only when no result
                // is present.
                @Override
                public void onNext(RxPayload rxPayload) {
                    MainActivity.Show_Debug("Service", "DataService OnNext Event.");
                    EventResponse evt_response = rxPayload.evt_response;
                    ResultResponse rst_response = rxPayload.rst_response;
                    if (rst_response != null) {
                        switch (rst_response.Back_Result) {
                            case SOCKET_DISCONNECTED:
                                Reconnect_Websocket();
                                break;
                            case SOCKET_RESULT:
                                //Process intial data from websocket
                                MainActivity.Show_Debug("INFO", "Start Painting.... ");
                                if (rst_response.result.view != null) {
                                    // Tabs are built only while the adapter is empty, so a result
                                    // arriving after a reconnect leaves the existing tabs
                                    // untouched. The offscreen limit is the view count plus one,
                                    // which keeps every tab's fragment alive; for 4 views it is 5.
                                    if (Objects.requireNonNull(Main_viewPager.getAdapter()).getCount() == 0) {
                                        Main_viewPager.setOffscreenPageLimit(rst_response.result.view.size() + 1);
                                        for (int tab_number = 0; tab_number < rst_response.result.view.size(); tab_number++) {
                                            //Limitated tabs
                                            if ((tab_number >= MAX_TABS_NO_SUBSCRIPTION) && !Get_Subscription_Buys()) {
                                                My_Toast_Error("Sorry... Only three tabs in free version. Please subscribe to the app using the \"Subscribe\" menu", SNACK_ERROR, 3000);
                                                break;
                                            }
                                            Create_New_Tab(rst_response.result.view.get(tab_number));
                                        }
                                        //Return to main tab
                                        Main_viewPager.setCurrentItem(0);
                                    }
                                }
                                // Hides the spinner that UserLoginTask.onPreExecute showed; it
                                // stays visible from the start of the login until this first
                                // result.
                                Show_Connecting(false);
                                MainActivity.Show_Debug("INFO", "Stop Painting.... ");
                                break;
                            default:
                        }
                    } else if (evt_response != null) {
                        //Process New Event
                        if (evt_response.event != null) {
                            // Events that lack an inner event object are ignored.
                            Update_Entity_Status(evt_response.event);
                        }
                    }
                }

                // A stream error marks the connection down. A retry is queued only when the
                // service reports no running socket, and it reuses the host and port captured when
                // the service connected rather than choosing the server again.
                @Override
                public void onError(Throwable e) {
                    Set_Connection_Status(false);
                    MainActivity.Show_Debug("Service", "DataService onError.");
                    // Check if already running
                    if (!mService.isWebSocketRunning()) {
                        //Wait 1 sec, without blocking the main thread, and try to reconnect.
                        new Handler().postDelayed(() -> {
                            if (HA_Get_Server().contains("https")) {
                                mService.startWebSocket("wss://" + WS_host + ":" + WS_port + "/api/websocket", HA_Get_Token());
                            } else {
                                mService.startWebSocket("ws://" + WS_host + ":" + WS_port + "/api/websocket", HA_Get_Token());
                            }
                        }, 1000);
                    }
                }

                // Completion only marks the connection down; no reconnect is attempted from here.
                @Override
                public void onComplete() {
                    Set_Connection_Status(false);
                    MainActivity.Show_Debug("Service", "DataService OnComplete.");
                }
            });

            //Start Websocket connection with Home Assistant server
            if (HA_Get_Server().contains("https")) {
                mService.startWebSocket("wss://" + WS_host + ":" + WS_port + "/api/websocket", HA_Get_Token());
            } else {
                mService.startWebSocket("ws://" + WS_host + ":" + WS_port + "/api/websocket", HA_Get_Token());
            }
        }

        // Clearing mBound keeps My_unbindService from unbinding a connection the system has
        // already dropped.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Set_Connection_Status(false);
            MainActivity.Show_Debug("Service", "Server Disconected...");
            mBound = false;
        }
    };
    private Timer Main_Loop_Timer;

    public MainActivity() {
        super();
    }

    /**
     * Settings are saved whatever the result code, writing whatever Cfg_Data currently holds;
     * saving also reapplies the orientation. The About screen is opened with PREFS_CODE, so
     * returning from it saves too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case KEYS_CODE:
                Save_Config_Data();           //Save to Shared preferences config data
                setTitle(HA_Get_Place()); //Set Server place on script bar
                break;
            case PREFS_CODE:
                Save_Config_Data();           //Save to Shared preferences config data
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Show_Debug("Events", "OnStart ");
    }

    /**
     * Clearing after super discards what the framework just stored. A recreated activity therefore
     * receives an empty bundle, and onCreate rebuilds the screen through a new login instead of
     * restoring fragments.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.clear();
    }

    /**
     * Teardown order: unbind the service, persist the settings, then cancel the login timer so no
     * pending task starts a login against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Show_Debug("Events", "OnDestroy ");
        Show_Debug("Service", "Disconecting service...");
        //Close data service connection
        My_unbindService(mConnection);
        //Save to Shared preferences config data
        Save_Config_Data();
        Clear_Data();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Show_Debug("Events", "OnPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Show_Debug("Events", "OnResume");
    }

    /**
     * Startup order matters. Init_Varibs must create Cfg_Data before Load_Config_Data runs,
     * because every setter does nothing while Cfg_Data is null. The screen must be painted before
     * the timer starts, because the login path uses the spinner and the view pager.
     * Set_Loop_Timer(0) starts the first login attempt at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Show_Debug("Events", "Creating new instance: [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Show_Debug("Events", "AfreonCreate.");
        //Set Instance references
        MainActivity_Activity = this;
        //Init Vars
        Init_Varibs();
        //Start Reading Config data
        Show_Debug("Application", "Reading Config Params.");
        Load_Config_Data();
        Show_Debug("Application ", "Loaded Config File...");
        Show_Debug("Application ", "HA_Place     : " + HA_Get_Place());
        Show_Debug("Application ", "Server_Name  : " + HA_Get_Server_Name());
        Show_Debug("Application ", "Server_URL   : " + HA_Get_Server());
        // The token itself is never logged; only a mask is printed, and only when the token is
        // non-empty.
        Show_Debug("Application ", "Server_Token : " + ((HA_Get_Token() == null || HA_Get_Token().length() == 0) ? "" : "********"));
        //Set Keep screen on
        if (MainActivity.Get_Keep_Screen_On()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Paint main Screen
        Paint_Main_Screen();
        //Init Billing services
        Connect_Billing();
        //Start Periodic Timer
        Set_Loop_Timer(0);
    }

    /**
     * Creates the spinner, an empty HA_Budgets adapter for the tabs, the toolbar, the drawer
     * toggle and the drawer menu handler. It runs again from onConfigurationChanged after
     * setContentView, which refreshes every view reference held here.
     */
    private void Paint_Main_Screen() {

        PBar_Loading = findViewById(R.id.Login_PBAR);
        PBar_Loading.setVisibility(View.GONE);

        //Config Tab layout
        HA_Budgets adapter = new HA_Budgets(getSupportFragmentManager());
        Main_viewPager = findViewById(R.id.view_pager);
        Main_viewPager.setAdapter(adapter);
        //Disable native swipe left and rigth events
        Main_viewPager.setEnabled(false);
        //Set Central Tab View
        Main_viewPager.setCurrentItem(1);
        TabLayout tabLayout = findViewById(R.id.Main_Tabs);
        tabLayout.setupWithViewPager(Main_viewPager);
        // Scales each page by its offset as |(|p| - 1)| / 2 + 0.5. Position 0 gives 1.0, a page
        // half off screen (0.5) gives 0.75, and a page one position away gives 0.5.
        Main_viewPager.setPageTransformer(false, (page, position) -> {
            position = Math.abs(Math.abs(position) - 1.0f) / 2.0f + 0.5f;
            page.setScaleX(position);
            page.setScaleY(position);
        });
        // Config Action Bar
        Main_Toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(Main_Toolbar);
        // Config Drawer Menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        mDrawerToggle = new ActionBarDrawerToggle(this, drawer, Main_Toolbar, R.string.app_name, R.string.app_name);
        drawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // Set Menu Listener
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            int id = menuItem.getItemId();
            switch (id) {
                case R.id.settings_mn:
                    //Open Preferences Activity
                    Intent intent_preferences = new Intent(MainActivity.this, Menu_Preferences.class);
                    startActivityForResult(intent_preferences, PREFS_CODE);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    break;
                case R.id.Subscribe:
                    // Paint_Logo_Subscription hides this item once the user is subscribed; this
                    // check also stops a second purchase flow from being started.
                    if (!Get_Subscription_Buys())
                        Buy_Subscription();
                    break;
                case R.id.mn_about:
                    //Open About Activity
                    Intent intent_about = new Intent(MainActivity.this, About.class);
                    // About is started with PREFS_CODE, so returning from it also runs
                    // Save_Config_Data in onActivityResult.
                    startActivityForResult(intent_about, PREFS_CODE);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case R.id.mn_automat_id:
                    //Open Automations Activity
                    Intent intent_auto = new Intent(MainActivity.this, Automations.class);
                    startActivity(intent_auto);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    break;
                case R.id.mn_server_id:
                    //Open Server configuration Activity
                    if (snackbar_error != null)
                        snackbar_error.dismiss();
                    Intent intent_conf = new Intent(MainActivity.this, Menu_Config_Server.class);
                    startActivityForResult(intent_conf, KEYS_CODE);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    break;
                case R.id.mn_reconnect_id:
                    //Reconnect Websocket
                    if (snackbar_error != null)
                        snackbar_error.dismiss();
                    Reconnect_Websocket();
                    break;
                case R.id.privacyPolicyButton:
                    //Open Privacy Policy Activity
                    Intent privacyPolicy = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                    startActivity(privacyPolicy);
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    break;
            }
            drawer.closeDrawers();
            return true;
        });
        setTitle(HA_Get_Place());
    }

    /**
     * The setters below write into Cfg_Data and do nothing before Init_Varibs has created it. They
     * change memory only; Save_Config_Data is what persists them.
     */
    public static void Set_Time_Periods(String Value) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Time_Periods = Value;
    }

    public static void Set_Screen_Mode(String Value) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Screen_Mode = Value;
    }

    public static void Set_Keep_Screen_On(Boolean Value) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Keep_Screen_On = Value;
    }

    public static void Set_Shadow_Background(Boolean Value) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Shadow_Background = Value;
    }

    /**
     * The getters return the same defaults that Load_Config_Data uses, so callers get usable
     * values even before Cfg_Data exists.
     */
    public static String Get_Time_Periods() {
        if (Cfg_Data == null) {
            return "96h";
        }
        return Cfg_Data.Time_Periods;
    }

    public static String Get_Events_Time_Periods() {
        if (Cfg_Data == null) {
            return "256h";
        } else {
            return "256";
        }
    }

    public static String Get_Screen_Mode() {
        if (Cfg_Data == null) {
            return "Force Portrait";
        }
        return Cfg_Data.Screen_Mode;
    }

    public static Boolean Get_Shadow_Background() {
        if (Cfg_Data == null) {
            return true;
        }
        return Cfg_Data.Shadow_Background;
    }

    public static Boolean Get_Keep_Screen_On() {
        if (Cfg_Data == null) {
            return true;
        }
        return Cfg_Data.Keep_Screen_On;
    }

    /**
     * Marks the connection down and unbinds the service when bound. Both the login timer and
     * UserLoginTask call it before each attempt, so a new login starts unbound.
     */
    private void Close_Connections() {
        Set_Connection_Status(false);
        if (mBound) {
            Show_Debug("Service", "Desconecting service...");
            My_unbindService(mConnection);
        }
    }

    /**
     * Missing keys fall back to defaults: "Smart HA" as the place, empty server URLs and token, a
     * "96h" history window, portrait mode, and both flags true. The orientation is applied right
     * after loading.
     */
    private void Load_Config_Data() {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        HA_Set_Place(settings.getString("HA_Place", "Smart HA"));
        HA_Set_Server_Name(settings.getString("Server_Name", ""));
        HA_Set_Internet_Server(settings.getString("Server_URL", ""));
        HA_Set_Local_Server(settings.getString("Local_Server_URL", ""));
        HA_Set_Token(settings.getString("Server_Token", ""));

        Set_Time_Periods(settings.getString("Time_Periods", "96h"));
        Set_Screen_Mode(settings.getString("Screen_Mode", "Force Portrait"));
        Set_Shadow_Background(settings.getBoolean("Shadow_Background", true));
        Set_Keep_Screen_On(settings.getBoolean("Keep_Screen_On", true));

        Set_Orientation();
    }

    /**
     * The mode is compared in upper case, so "Force Portrait" matches regardless of case. Any
     * other text, "Automatic" included, leaves the orientation to the system.
     */
    private void Set_Orientation() {
        switch (Get_Screen_Mode().toUpperCase()) {
            case "FORCE PORTRAIT":
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "FORCE LANDSCAPE":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "AUTOMATIC":
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * apply() writes in the background. Cfg_Data must already exist here, since its fields are
     * read directly without the null checks the getters use.
     */
    public void Save_Config_Data() {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("HA_Place", Cfg_Data.HA_Place);
        editor.putString("Server_Name", Cfg_Data.Server_Name);
        editor.putString("Local_Server_URL", Cfg_Data.Local_Server_URL);
        editor.putString("Server_URL", Cfg_Data.Server_URL);
        editor.putString("Server_Token", Cfg_Data.Server_Token);

        editor.putString("Time_Periods", Cfg_Data.Time_Periods);
        editor.putString("Screen_Mode", Cfg_Data.Screen_Mode);
        editor.putBoolean("Shadow_Background", Cfg_Data.Shadow_Background);
        editor.putBoolean("Keep_Screen_On", Cfg_Data.Keep_Screen_On);
        editor.apply();

        Set_Orientation();
    }

    /**
     * Resets the shared static state for a new instance. Device_List is nulled and then
     * Clear_Items gives it a fresh empty list.
     */
    protected void Init_Varibs() {
        Cfg_Data = new Config_Data();
        Toast_interval = -1;
        mBound = false;
        Entities_DbMan = null;
        Main_Loop_Timer = null;
        snackbar_error = null;

        Device_List = null;
        Clear_Items();
        Set_Connection_Status(false);
    }

    protected boolean Process_Login_Data(String Uri, String Token) {
        //Check Token data
        if (Token.length() == 0) {
            Show_Debug("Config", "Empty token value");
            return false;
        }

        if (!Uri.startsWith("http://") && !Uri.startsWith("https://")) {
            Show_Debug("Config", "Invalid URL format: [" + Uri + "]");
            return false;
        }
        return true;
    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces, or an
     * empty string when none is found or enumeration throws. An address counts as IPv4 when its
     * text has no colon. IPv6 results lose any zone suffix and are upper-cased, so "fe80::1%wlan0"
     * becomes "FE80::1".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // for now eat exceptions
        return "";
    }

    public static String HA_Get_Server() {
        String current_network = MainActivity.getIPAddress(true);
        String Network_Part = "";
        String Server_Part = "";
        String local_server = MainActivity.HA_Get_Local_Server();
        int ss = local_server.lastIndexOf('.');
        if (ss > 0) {
            Server_Part = local_server.substring(0, ss);
            ss = current_network.lastIndexOf('.');
            if (ss > 0) {
                Network_Part = current_network.substring(0, ss);
                if (Server_Part.contains(Network_Part)) {
                    return MainActivity.HA_Get_Local_Server();
                }
            }
        }
        return MainActivity.HA_Get_Internet_Server();
    }

    /**
     * Returns "" both when Cfg_Data is missing and when the place is empty; the result is used as
     * the activity title.
     */
    public static String HA_Get_Place() {
        if (Cfg_Data == null) {
            return "";
        }
        if (Cfg_Data.HA_Place.length() == 0) {
            return "";
        }
        return Cfg_Data.HA_Place;
    }

    /**
     * Each call also stores the port-filled URL back into Cfg_Data, so Save_Config_Data persists
     * it in that form. Filling is idempotent, because a URL that already has a port is returned
     * unchanged.
     */
    public static String HA_Get_Local_Server() {
        if (Cfg_Data == null) {
            return "";
        }
        if (Cfg_Data.Local_Server_URL.length() == 0) {
            return "";
        }
        Cfg_Data.Local_Server_URL = With_Default_Port(Cfg_Data.Local_Server_URL);
        return Cfg_Data.Local_Server_URL;
    }

    //A URL without a port gets its scheme's default one, after the host and before any path
    private static String With_Default_Port(String Url) {
        Uri Server_Uri = Uri.parse(Url);
        if (Server_Uri.getPort() == -1 && Server_Uri.getEncodedAuthority() != null) {
            return Server_Uri.buildUpon().encodedAuthority(Server_Uri.getEncodedAuthority() + ("https".equals(Server_Uri.getScheme()) ? ":443" : ":80")).build().toString();
        }
        return Url;
    }

    /**
     * Fills the port the same way as for the local URL and stores the result back into Cfg_Data.
     */
    public static String HA_Get_Internet_Server() {
        if (Cfg_Data == null) {
            return "";
        }
        if (Cfg_Data.Server_URL.length() == 0) {
            return "";
        }
        Cfg_Data.Server_URL = With_Default_Port(Cfg_Data.Server_URL);
        return Cfg_Data.Server_URL;
    }

    public static String HA_Get_Server_Name() {
        if (Cfg_Data == null) {
            return "";
        }
        return Cfg_Data.Server_Name;
    }

    public static String HA_Get_Token() {
        if (Cfg_Data == null) {
            return "";
        }
        return Cfg_Data.Server_Token;
    }

    public static void HA_Set_Server_Name(String Value) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Server_Name = Value;
    }

    public static void HA_Set_Place(String Value) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.HA_Place = Value;
    }

    public static void HA_Set_Internet_Server(String Host) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Server_URL = Host;
    }

    public static void HA_Set_Local_Server(String Host) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Local_Server_URL = Host;
    }

    public static void HA_Set_Token(String Token) {
        if (Cfg_Data == null) {
            return;
        }
        Cfg_Data.Server_Token = Token;
    }

    //****************************************************************************
    //* Reconnect_Websocket
    //* Reconnect to websocket service.
    //****************************************************************************
    public void Reconnect_Websocket() {
        // Without a bound service, or before any tab exists, a full login is restarted at once
        // through the timer, since the first websocket result is what builds the tabs. Otherwise,
        // if the service reports no running socket, a new one is started after
        // Get_Timer_Delay_Period (5000 ms), posted on a Handler of the calling thread and using
        // the server chosen now.
        if ((mService == null) || (Objects.requireNonNull(Main_viewPager.getAdapter()).getCount() == 0)) {
            Set_Loop_Timer(0);
            return;
        }
        //Start Websocket connection
        MainActivity.Show_Debug("Service", "Reconnect WebSocket.");
        String WS_host = Uri.parse(HA_Get_Server()).getHost();
        int WS_port = Uri.parse(HA_Get_Server()).getPort();
        if (!mService.isWebSocketRunning()) {
            Handler mHandler = new Handler();
            if (HA_Get_Server().contains("https")) {
                mHandler.postDelayed(() -> mService.startWebSocket("wss://" + WS_host + ":" + WS_port + "/api/websocket", HA_Get_Token()), MainActivity.Get_Timer_Delay_Period());
            } else {
                mHandler.postDelayed(() -> mService.startWebSocket("ws://" + WS_host + ":" + WS_port + "/api/websocket", HA_Get_Token()), MainActivity.Get_Timer_Delay_Period());
            }
        }
    }

    //****************************************************************************
    //* Show_Connecting
    //* Display Connecting waiting ring
    //****************************************************************************
    public void Show_Connecting(boolean Visible) {
        // Touches a view, so it must run on the UI thread; UserLoginTask reaches it through
        // onPreExecute or runOnUiThread.
        if (Visible) {
            PBar_Loading.setVisibility(View.VISIBLE);
        } else {
            PBar_Loading.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the static flag, so the value is shared with static readers such as the login timer's
     * Get_Connection_Status check.
     */
    public void Set_Connection_Status(boolean Value) {
        Connection_Status = Value;
    }

    public static boolean Get_Connection_Status() {
        return Connection_Status;
    }

    /**
     * Logs at info level, prefixing the tag with the Calendar hour, minute and second and with the
     * current thread. This lets main-thread, timer and AsyncTask output be told apart.
     */
    public static void Show_Debug(String Tag, String Data) {
        Log.i("" + Calendar.getInstance().get(Calendar.HOUR) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + ":" + Calendar.getInstance().get(Calendar.SECOND) + " - " + Thread.currentThread() + "- - " + Tag, " ---- " + Data);
    }

    /**
     * Styles a non-touch daily bar chart. IndexAxisValueFormatter takes labels from UDates_Values
     * by bar index, with one label per entry and granularity 1. Bar x values must therefore be 0,
     * 1, 2… in label order, which is how Api_Background builds them. Only the right axis line is
     * drawn; the left axis is off.
     */
    private static void Build_Bar_Defaults(BarChart Chart, final ArrayList UDates_Values) {
        Chart.getDescription().setEnabled(false);
        Chart.getLegend().setEnabled(false);
        Chart.setAutoScaleMinMaxEnabled(true);
        Chart.setTouchEnabled(false);
        Chart.setNoDataText("");
        Chart.setBackgroundColor(Color.TRANSPARENT);
        Chart.setExtraBottomOffset(5);
        Chart.setExtraTopOffset(5);
        Chart.setExtraRightOffset(5);

        XAxis xAxis = Chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setLabelCount(UDates_Values.size(), false);
        xAxis.setGranularity(1.0f);
        xAxis.setCenterAxisLabels(false);
        xAxis.setDrawLabels(true);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new IndexAxisValueFormatter(UDates_Values));
        xAxis.setGridColor(Color.DKGRAY);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.BLACK);
        xAxis.setMultiLineLabel(true);
        xAxis.setEnabled(true);

        YAxis leftAxis = Chart.getAxisLeft();
        leftAxis.setEnabled(false);

        YAxis rightAxis = Chart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setDrawLabels(false);
    }

    /**
     * Styles the stacked event chart: touch and horizontal zoom are on, but both axes and all
     * labels are hidden, so only the coloured bars show.
     */
    private static void Build_Stacked_Bar_Defaults(BarChart Chart) {
        Chart.getDescription().setEnabled(false);
        Chart.getLegend().setEnabled(false);
        Chart.setAutoScaleMinMaxEnabled(true);
        Chart.setTouchEnabled(true);
        Chart.setScaleXEnabled(true);
        Chart.setNoDataText("");
        Chart.setBackgroundColor(Color.TRANSPARENT);
        Chart.setExtraBottomOffset(0);
        Chart.setExtraTopOffset(0);
        Chart.setExtraRightOffset(0);

        XAxis xAxis = Chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setCenterAxisLabels(false);
        xAxis.setGridColor(Color.DKGRAY);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(false);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisLineColor(Color.BLACK);
        xAxis.setMultiLineLabel(true);
        xAxis.setEnabled(false);

        YAxis leftAxis = Chart.getAxisLeft();
        leftAxis.setEnabled(false);
        YAxis rightAxis = Chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Interactive charts get horizontal zoom, tap highlighting, grid lines and date labels;
     * non-interactive ones show only the axis lines. Vertical scaling and double-tap zoom are off
     * in both cases.
     */
    private static void Build_Chart_Defaults(LineChart Chart, boolean Interactive) {
        Chart.setNoDataText("");
        Chart.setDescription(null);
        Chart.getLegend().setEnabled(false);
        // disable scaling and dragging
        Chart.setAutoScaleMinMaxEnabled(true);
        Chart.setDoubleTapToZoomEnabled(false);
        Chart.setScaleEnabled(false);
        Chart.setScaleYEnabled(false);
        if (Interactive) {
            Chart.setScaleXEnabled(true);
            Chart.setTouchEnabled(true);
        } else {
            Chart.setScaleXEnabled(false);
            Chart.setTouchEnabled(false);
        }
        Chart.setExtraBottomOffset(15);
        Chart.setExtraTopOffset(5);
        Chart.setExtraRightOffset(5);
        Chart.setExtraLeftOffset(5);
        Chart.setHighlightPerDragEnabled(false);
        if (Interactive) {
            Chart.setHighlightPerTapEnabled(true);
        } else {
            Chart.setHighlightPerTapEnabled(false);
        }
        Chart.setBackgroundColor(Color.TRANSPARENT);
        //Chart defs
        XAxis xAxis = Chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.BLACK);
        xAxis.setMultiLineLabel(true);
        xAxis.setEnabled(true);
        if (Interactive) {
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    long millis = (long) value;
                    Date date = new Date(millis);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM\nHH:mm", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getDefault());
                    return sdf.format(date);
                }
            });
            xAxis.setDrawGridLines(true);
            xAxis.setDrawLabels(true);
        } else {
            xAxis.setDrawGridLines(false);
            xAxis.setDrawLabels(false);
        }

        YAxis leftAxis = Chart.getAxisLeft();
        leftAxis.setEnabled(false);

        YAxis rightAxis = Chart.getAxisRight();

        if (Interactive) {
            rightAxis.setDrawGridLines(true);
            rightAxis.setDrawLabels(true);
        } else {
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawLabels(false);
        }
        rightAxis.setDrawAxisLine(true);
        rightAxis.setAxisLineColor(Color.BLACK);
    }

    /**
     * When the chart already holds data, the first data set gets the new points and the chart is
     * notified. Otherwise a new filled, smoothed line is built with no circles and no value
     * labels. No data set other than index 0 is read or replaced.
     */
    private static void Build_Chart_Paint(Context vContext, LineChart Chart, ArrayList<Entry> x_values) {
        if ((Chart.getData() != null) && (Chart.getData().getDataSetCount() > 0)) {
            LineDataSet set = (LineDataSet) Chart.getData().getDataSetByIndex(0);
            set.setValues(x_values);
            Chart.getData().notifyDataChanged();
            Chart.notifyDataSetChanged();
        } else {
            //Dataset def
            LineDataSet set = new LineDataSet(x_values, "");
            set.setDrawIcons(false);
            set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set.setHighlightEnabled(false);
            set.disableDashedLine();
            set.setColor(Color.DKGRAY);
            set.setLineWidth(1f);
            set.setDrawCircleHole(false);
            set.setDrawValues(false);
            set.setValueTextSize(12f);
            set.setDrawCircles(false);
            set.setDrawFilled(true);
            if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // fill drawable only supported on api level 18 and above
                Drawable drawable = ContextCompat.getDrawable(Objects.requireNonNull(vContext), R.drawable.card_blue_background);
                set.setFillDrawable(drawable);
            } else {
                set.setFillColor(Color.DKGRAY);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);
            LineData data = new LineData(dataSets);

            // set data
            Chart.setData(data);
        }
    }

    /**
     * Uses the same reuse-or-create pattern as Build_Chart_Paint. A new set is plotted on the
     * right axis with values drawn above each bar. The half-second vertical animation runs only
     * when the set is first created.
     */
    private static void Build_Bar_Paint(Context vContext, BarChart Chart, ArrayList<BarEntry> x_values) {
        if ((Chart.getData() != null) && (Chart.getData().getDataSetCount() > 0)) {
            BarDataSet set = (BarDataSet) Chart.getData().getDataSetByIndex(0);
            set.setValues(x_values);
            Chart.getData().notifyDataChanged();
            Chart.notifyDataSetChanged();
        } else {
            //Dataset def
            BarDataSet set = new BarDataSet(x_values, "");
            set.setDrawIcons(false);
            set.setHighlightEnabled(false);
            set.setColor(ContextCompat.getColor(vContext, R.color.LBLUE));
            set.setDrawValues(true);
            set.setValueTextSize(12f);
            set.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set.setValueTextColor(Color.BLACK);

            BarData data = new BarData(set);
            // set data
            Chart.setData(data);
            Chart.animateY(500);
        }
    }

    /**
     * Both the bar entries and the colours come from the Event_List, so Set_Colors must have run
     * before this. On reuse only the values are replaced, and the colours from the first paint
     * remain.
     */
    private static void Build_Stacked_Bar_Paint(BarChart Chart, CommonUtil.Event_List LEvt_Lst) {
        ArrayList<BarEntry> x_values = LEvt_Lst.Build_Values();
        if ((Chart.getData() != null) && (Chart.getData().getDataSetCount() > 0)) {
            BarDataSet set = (BarDataSet) Chart.getData().getDataSetByIndex(0);
            set.setValues(x_values);
            Chart.getData().notifyDataChanged();
            Chart.notifyDataSetChanged();
        } else {
            //Dataset def
            BarDataSet set = new BarDataSet(x_values, "");
            set.setDrawIcons(false);
            set.setHighlightEnabled(false);
            set.setDrawValues(true);
            set.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set.setColors(LEvt_Lst.Get_Colors());

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set);

            BarData data = new BarData(dataSets);
            data.setDrawValues(false);

            // set data
            Chart.setData(data);
            Chart.setFitBars(true);
            Chart.invalidate();

        }
    }

    /**
     * Three entry points each start a new Api_Background, and the constructor used picks the mode.
     * This one is mode 1, an interactive line chart. Get_Api_Historic is mode 0, a small line
     * chart or daily bars depending on Detail. Get_Detail_Events_Api_Historic is mode 2, stacked
     * events plus an event list.
     */
    public static void Get_Detail_Api_Historic(final Context vContext, final ProgressBar Progress_Bar, final CardView Master_CV, final String Entity_ID, final String Hours) {
        Api_Background bgTask = new Api_Background(vContext, Progress_Bar, Master_CV, Entity_ID, Hours);
        bgTask.execute((Void) null);
    }

    /**
     * Mode 0; passing "24" as Detail switches the output to one bar per day.
     */
    public static void Get_Api_Historic(final Context vContext, final ProgressBar Progress_Bar, final CardView Master_CV, final String Entity_ID, final String Hours, final String Detail) {
        Api_Background bgTask = new Api_Background(vContext, Progress_Bar, Master_CV, Entity_ID, Hours, Detail);
        bgTask.execute((Void) null);
    }

    /**
     * Rejects null and, ignoring case, "unknown" and "unavailable", so history points without a
     * usable value are skipped.
     */
    private static Boolean Valid_State(String State) {
        if (State == null) {
            return false;
        }
        if (State.toUpperCase().equals("UNKNOWN") || State.toUpperCase().equals("UNAVAILABLE")) {
            return false;
        } else {
            return true;
        }
    }

    public static void Get_Detail_Events_Api_Historic(final Context vContext, final ProgressBar Progress_Bar, final CardView Master_CV, final CardView Event_CV, final String Entity_ID, final String Hours, final Activity vActivity) {
        Api_Background bgTask = new Api_Background(vContext, Progress_Bar, Master_CV, Event_CV, Entity_ID, Hours, vActivity);
        bgTask.execute((Void) null);
    }

    /**
     * Makes the event card visible, underlines its title and fills its RecyclerView with a new
     * Events_Adapter over the two parallel lists. It then applies the shared card styling.
     */
    private static void Show_Events(CardView Event_CV, ArrayList<Long> Dates_Values, ArrayList<String> Values, Activity vActivity) {
        Event_CV.setVisibility(View.VISIBLE);
        RelativeLayout Events_Layout = Event_CV.findViewById(R.id.ECV_Rel_ID);
        TextView title = Events_Layout.findViewById(R.id.ETitle_ID);
        title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        //Paint data on cardview.
        RecyclerView.Adapter<Events_Adapter.MyViewHolder> adapter = new Events_Adapter(Dates_Values, Values);
        RecyclerView recycler = Events_Layout.findViewById(R.id.Events_ID);
        recycler.setLayoutManager(new LinearLayoutManager(vActivity));
        recycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recycler.requestLayout();
        Set_CardView_Commom_Params(Event_CV);
    }

    /**
     * The cast requires the card's parent to be a RelativeLayout, otherwise a ClassCastException
     * is thrown. Margins, padding and radius are raw pixel values and are not scaled for screen
     * density.
     */
    public static void Set_CardView_Commom_Params(CardView Card) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) Card.getLayoutParams();
        lp.leftMargin = 6;
        lp.rightMargin = 6;
        lp.topMargin = 15;
        Card.setLayoutParams(lp);
        Card.setPadding(25, 25, 25, 25);
        Card.setRadius(10);
        Card.setMaxCardElevation(6);
        Card.setBackgroundResource(R.drawable.card_clear_background);
    }

    /**
     * Sends an asynchronous state request with the bearer token; failures are only logged.
     */
    public static void Get_Api_States(String Entity_ID) {

        Call<Entity> call = ServiceProvider.getApiService(HA_Get_Server()).getState("Bearer " + HA_Get_Token(), Entity_ID);
        call.enqueue(new Callback<Entity>() {
            @Override
            public void onResponse(Call<Entity> call, Response<Entity> response) {
                Entity Ent = response.body();
            }

            @Override
            public void onFailure(Call<Entity> call, Throwable Error) {
                MainActivity.Show_Debug("Get_Api_Services", "Error [" + Error.getLocalizedMessage() + "] ");
            }
        });
    }

    /**
     * Unbinds first when already bound, so an earlier binding is released before the new one.
     * mBound becomes true only in onServiceConnected, not here.
     */
    private void My_bindService(Intent Inten, ServiceConnection Conn) {
        if (mBound) {
            My_unbindService(Conn);
        }
        bindService(Inten, Conn, BIND_AUTO_CREATE);
    }

    /**
     * Guarded by mBound because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    private void My_unbindService(ServiceConnection Conn) {
        if (!mBound) {
            return;
        }
        unbindService(Conn);
        mBound = false;
    }

    private void My_Toast_Error(String Message) {
        My_Toast_Error(Message, SNACK_ERROR);
    }

    /**
     * The default duration is 90000 ms, so error snackbars stay up for a minute and a half unless
     * dismissed or replaced.
     */
    private void My_Toast_Error(String Message, int Mode) {
        My_Toast_Error(Message, Mode, 90000);
    }

    /**
     * Built on the UI thread, so it can be called from AsyncTask background threads. Error and
     * retry styles share colours; RETRY adds an action that reschedules the login timer after 100
     * ms. The latest snackbar is kept in snackbar_error so the drawer menu can dismiss it.
     */
    private void My_Toast_Error(String Message, int Mode, int Time) {
        runOnUiThread(() -> {
            snackbar_error = Snackbar.make(findViewById(R.id.coordinator_layout), Message, Time);
            switch (Mode) {
                case SNACK_ERROR:
                    snackbar_error.setActionTextColor(Color.BLACK);
                    snackbar_error.setBackgroundTint(Color.RED);
                    break;
                case SNACK_RETRY:
                    snackbar_error.setActionTextColor(Color.BLACK);
                    snackbar_error.setBackgroundTint(Color.RED);
                    snackbar_error.setAction("RETRY", view -> Set_Loop_Timer(100));
                    break;
                default:
                    snackbar_error.setActionTextColor(Color.WHITE);
                    snackbar_error.setBackgroundTint(Color.DKGRAY);
                    break;
            }
            TextView txtv = snackbar_error.getView().findViewById(R.id.snackbar_text);
            txtv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            snackbar_error.show();
        });
    }

    /**
     * Throttles by whole seconds of uptime. A request within one second of the previous request is
     * dropped, yet still becomes the new reference time. Example: requests at 10 s and 11 s show
     * only the first, and a request at 13 s shows. The toast text is centred and black when the
     * toast exposes a view.
     */
    public void My_Toast(String Message) {
        long time = SystemClock.uptimeMillis() / 1000;
        if (time <= (Toast_interval + 1)) {
            Toast_interval = time;
            return;
        }
        Toast_interval = time;
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(this, Message, Toast.LENGTH_LONG);
            View toastView = toast.getView();
            if (toastView != null) {
                TextView toastText = toastView.findViewById(android.R.id.message);
                if (toastText != null) {
                    toastText.setGravity(Gravity.CENTER);
                    toastText.setTextColor(Color.BLACK);
                }
            }
            toast.show();
        });
    }

    /**
     * Replaces any pending timer with a one-shot task that runs after Delay ms. The task, on the
     * timer thread, closes existing connections. If the status flag is then false, it validates
     * the settings and starts UserLoginTask on the UI thread, where an AsyncTask has to be
     * started; otherwise it only logs.
     */
    private void Set_Loop_Timer(int Delay) {
        MainActivity.Show_Debug("Application", "Enable Main_Loop_Timer");
        if (Main_Loop_Timer != null) {
            Main_Loop_Timer.cancel();
        }
        Main_Loop_Timer = new Timer();
        Main_Loop_Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.Show_Debug("Timer", "OnSchedule called");
                Close_Connections();
                //Check if TimerTask should be stop
                if (!MainActivity.Get_Connection_Status()) {
                    runOnUiThread(() -> {
                        //Process Login Data
                        if (Process_Login_Data(MainActivity.HA_Get_Server(), MainActivity.HA_Get_Token())) {
                            //Start Connection
                            UserLoginTask Login_Task = new UserLoginTask(MainActivity.HA_Get_Server(), "Bearer " + MainActivity.HA_Get_Token());
                            Login_Task.execute((Void) null);
                        } else {
                            My_Toast_Error("Invalid HA_Server. Please configure it.");
                        }
                    });
                } else {
                    MainActivity.Show_Debug("Timer", "Connections not closed.. waiting.. ");
                }
            }
        }, Delay);
    }

    /**
     * When the drawer toggle exists, the whole screen is rebuilt: tabs removed, layout
     * re-inflated, subscription logo repainted, and a login restarted after 100 ms. That login
     * rebuilds the tabs once the websocket result arrives.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        if (mDrawerToggle != null) {
            if (conf != null) {
                mDrawerToggle.onConfigurationChanged(conf);
            }
            Remove_Tabs();
            setContentView(R.layout.activity_main);
            Paint_Main_Screen();
            Paint_Logo_Subscription(Get_Subscription_Buys());
            Set_Loop_Timer(100);
        }
    }

    private void Clear_Data() {
        //Cancel Main Loop TimerTask
        if (Main_Loop_Timer != null) {
            Main_Loop_Timer.cancel();
        }
        Main_Loop_Timer = null;
    }

    /**
     * Hands the event to the fragment of each tab, then notifies detail screens through EventBus.
     * It must run on the main thread, which the observer's observeOn provides.
     */
    private void Update_Entity_Status(final EventResponse.Event Current_Event) {
        HA_Budgets Adapter = (HA_Budgets) Main_viewPager.getAdapter();
        int Frags_Number = Adapter.getCount();
        MainActivity.Show_Debug("Entities", "Search Ent for update.");
        for (int x = 0; x < Frags_Number; x++) {
            Adapter.updateFragmentItems(x, Current_Event);
        }
        Update_Detail_View(Current_Event);
    }

    /**
     * Clears the device list, then on the UI thread removes the page at index 0 once for each page
     * counted at the start, leaving the adapter empty. Index 0 is used because the indexes shift
     * after each removal.
     */
    public void Remove_Tabs() {
        MainActivity.Show_Debug("Entities", "Removing Tabs from main screen...");
        Clear_Items();
        runOnUiThread(() -> {
            HA_Budgets Adapter = (HA_Budgets) Main_viewPager.getAdapter();
            if (Adapter != null) {
                int Frags_Number = Adapter.getCount();
                for (int x = 0; x < Frags_Number; x++) {
                    MainActivity.Show_Debug("Entities", "Removing Fragment [" + Adapter.getPageTitle(0) + "]");
                    Adapter.removeFragment(0);
                    Adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Appends a fragment for the view at the end, titled with the view's title. runOnUiThread runs
     * the block at once when already on the UI thread, so tab order follows call order.
     */
    public void Create_New_Tab(ResultResponse.Views Lovelace_View) {
        MainActivity.Show_Debug("Entities", "Creating Tab from main screen [" + Lovelace_View.tittle + "]");
        runOnUiThread(() -> {
            HA_Budgets Adapter = (HA_Budgets) Main_viewPager.getAdapter();
            if (Adapter != null) {
                HA_Lovelace_Fragment newFragment = new HA_Lovelace_Fragment(Lovelace_View);
                Adapter.addFragment(newFragment, Lovelace_View.tittle, Adapter.getCount());
                Adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns tabs on whenever the SKU matches. It then acknowledges a purchase that is purchased
     * but not yet acknowledged. The acknowledgement toast is shown whatever result code comes
     * back, and purchases in other states are not acknowledged here.
     */
    void handlePurchase(Purchase purchase) {
        if (TABS_SKU.equals(purchase.getSku())) {
            Enable_Subscription_Tabs(true);
        }
        //Notify when the acknowledgement completes
        AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                My_Toast("Subscription has been acknowledged");
            }
        };
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
            }

        }
    }

    /**
     * Called by the billing client after a purchase flow. Only an OK result with a non-null list
     * sends each purchase through handlePurchase. Cancellation and other failures only produce a
     * toast and a log entry.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Show_Debug("Subscription", "Purchases updated!!");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Show_Debug("Subscription", "Purchase updated for sku [" + purchase.getPackageName() + "]");
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            My_Toast("Subscription Cancelled.");
            Show_Debug("Subscription", "Subscription Canceled. [" + billingResult.getDebugMessage() + "]");
        } else {
            Show_Debug("Subscription", "Subscription Failed. [" + billingResult.getResponseCode() + "]");
            My_Toast("OnPurchases Updated Fail.  [" + billingResult.getResponseCode() + "]");
        }
    }

    private void Init_Subscriptions() {
        Enable_Subscription_Tabs(false);
        SKUDetails_TABS = null;
    }

    /**
     * Reflects the last purchase check or purchase; it is false until then, because
     * Connect_Billing resets it at startup.
     */
    public static boolean Get_Subscription_Buys() {
        return TABS_SUBSCRIPTION;
    }

    /**
     * When subscribed, hides the Subscribe menu item and shows the registered header logo;
     * otherwise shows the item and the plain logo. Does nothing if the drawer or its header logo
     * is absent from the current layout.
     */
    private void Paint_Logo_Subscription(boolean Value) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            ImageView SubLogo = navigationView.getHeaderView(0).findViewById(R.id.registered_logo_id);
            if (SubLogo != null) {
                runOnUiThread(() -> {
                    MenuItem SubsItem = navigationView.getMenu().findItem(R.id.Subscribe);
                    if (SubsItem != null) {
                        SubsItem.setVisible(!Value);
                    }
                    if (Value) {
                        SubLogo.setImageResource(R.drawable.splash_icon_registered);
                    } else {
                        SubLogo.setImageResource(R.drawable.splash_icon);
                    }
                });
            }
        }
    }

    /**
     * The repaint reads the argument, not the flag, so calling it before setting the flag does not
     * change what is shown.
     */
    private void Enable_Subscription_Tabs(boolean value) {
        Paint_Logo_Subscription(value);
        TABS_SUBSCRIPTION = value;
    }

    /**
     * Resets the subscription state, then builds the client with this activity as purchase
     * listener and pending purchases enabled, and starts connecting. Only a successful setup
     * triggers the SKU and purchase checks. A lost connection is logged and not retried.
     */
    private void Connect_Billing() {
        Show_Debug("Subscription", "Connecting to Billing service..");
        Init_Subscriptions();
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Show_Debug("Subscription", "Connected OK.");
                    Check_Subscriptions();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Show_Debug("Subscription", "Connected USER_CANCELED.");
                } else {
                    Show_Debug("Subscription", "Connected error [" + billingResult.getDebugMessage() + "]");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Show_Debug("Subscription", "Lost Billing connection.");
            }
        });
    }

    /**
     * The SKU query is asynchronous, so the purchase check below can finish before SKUDetails_TABS
     * is filled.
     */
    private void Check_Subscriptions() {
        Get_Subscription_Availables();
        Get_Subscription_Enabled();
    }

    /**
     * Resets the flag and replays every returned subscription purchase through handlePurchase. If
     * none matched, it repaints the free state, so the logo and menu agree with the flag.
     */
    private void Get_Subscription_Enabled() {
        Show_Debug("Subscription", "Checking Subscritions enabled....");
        Purchase.PurchasesResult Subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> Su_List = Subs.getPurchasesList();
        TABS_SUBSCRIPTION = false;
        if (Su_List != null) {
            Show_Debug("Subscription", "Checking Subscritions enabled [" + Su_List.size() + "]");
            for (Purchase subscription : Su_List) {
                Show_Debug("Subscription", "Subscription enabled for [" + subscription.getPackageName() + "]");
                handlePurchase(subscription);
            }
        }
        if (!TABS_SUBSCRIPTION) {
            Enable_Subscription_Tabs(false);
        }
    }

    /**
     * Needs a ready client. It requests details for the unlimited_tabs SKU and caches them in
     * SKUDetails_TABS, which Buy_Subscription requires; other SKUs in the reply are ignored.
     */
    private void Get_Subscription_Availables() {
        Show_Debug("Subscription", "Checking Subscritions state");
        if (billingClient == null) {
            return;
        }
        if (!billingClient.isReady()) {
            return;
        }
        SKUDetails_TABS = null;
        SkuDetailsParams.Builder S_params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<>();
        skuList.add(TABS_SKU);
        S_params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        SkuDetailsResponseListener onSkuQuery = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Show_Debug("Subscription", "Got Subscription List [" + billingResult.getDebugMessage() + "]");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    Show_Debug("Subscription", "Got Subscription items [" + skuDetailsList.size() + "]");
                    for (SkuDetails curr_sku : skuDetailsList) {
                        String sku = curr_sku.getSku();
                        Show_Debug("Subscription", "Checking Subscription item [" + curr_sku.getTitle() + "][" + sku + "]");
                        if (TABS_SKU.equals(sku)) {
                            SKUDetails_TABS = curr_sku;
                        }
                    }
                } else {
                    Show_Debug("Subscription", "Error Subscription List [" + billingResult.getDebugMessage() + "]");
                }
            }
        };
        billingClient.querySkuDetailsAsync(S_params.build(), onSkuQuery);
    }

    /**
     * Launches the purchase flow only when the client is ready and the SKU details have arrived.
     * Otherwise it only logs, so the menu tap has no visible effect. The outcome comes back
     * through onPurchasesUpdated.
     */
    public static void Buy_Subscription() {
        Show_Debug("Subscription", "Trying to buy new subscription....");
        if (billingClient.isReady() && (SKUDetails_TABS != null)) {
            Show_Debug("Subscription", "Trying follow Flow Params. [" + SKUDetails_TABS.getTitle() + "]");
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(SKUDetails_TABS)
                    .build();
            billingClient.launchBillingFlow(MainActivity_Activity, flowParams);
        } else {
            Show_Debug("Subscription", "Trying follow Flow Params.  BillingClient not ready.");
        }
    }

    /**
     * Maps condition strings to drawables. Several conditions share an icon: both windy variants
     * use fog, and exceptional uses lighting. Any condition not listed gets the lighting-and-rain
     * icon. Switching on a String requires Condition to be non-null.
     */
    public static int Get_Weather_Icon(String Condition) {
        switch (Condition) {
            case "sunny":
                return R.drawable.sunny;
            case "clear-night":
                return R.drawable.night_clear;
            case "cloudy":
                return R.drawable.cloudy;
            case "partlycloudy":
                return R.drawable.day_partlycloudy;
            case "exceptional":
                return R.drawable.lighting;
            case "fog":
                return R.drawable.fog;
            case "pouring":
                return R.drawable.pouring;
            case "rainy":
                return R.drawable.rainy;
            case "lightning":
                return R.drawable.lighting;
            case "windy":
                return R.drawable.fog;
            case "windy-variant":
                return R.drawable.fog;
            case "hail":
                return R.drawable.hail;
            case "snowy":
                return R.drawable.snowy;
            case "snowy-rainy":
                return R.drawable.snowy_raining;
            default:
                return R.drawable.lighting_raining;
        }
    }

    /**
     * Only the changed entity's id travels in the MessageEvent posted to the default bus.
     */
    private void Update_Detail_View(EventResponse.Event Current_Event) {
        //Update data on detail view
        EventBus.getDefault().post(new MessageEvent(Current_Event.data.entityId));
    }

    /**
     * Empties the old list before replacing it, so code still holding the previous reference also
     * sees it emptied.
     */
    private void Clear_Items() {
        if (Device_List != null) {
            Device_List.clear();
        }
        Device_List = new ArrayList<>();
    }

    /**
     * Skips entities whose id is already listed, and adds nothing while Device_List is null.
     */
    public static void Add_Device_Item(Entity entity, int Type) {
        Items_List Item = new Items_List();

        Item.Entity = entity;
        Item.FriendlyName = entity.getFriendlyName();
        Item.Type = Type;
        if (Device_List != null && Device_List.stream().noneMatch(I -> I.Entity.entityId.equals(entity.entityId))) {
            Device_List.add(Item);
        }
    }

    /**
     * Delay in milliseconds before Reconnect_Websocket starts a new socket.
     */
    public static int Get_Timer_Delay_Period() {
        return 5000;
    }

    /**
     * The private fields can still be read by the enclosing activity, which accesses them
     * directly. Other classes reach the values only through the activity's static getters and
     * setters.
     */
    public static class Config_Data {
        private String HA_Place;
        private String Server_Name;
        private String Server_URL;
        private String Local_Server_URL;
        private String Server_Token;
        private String Time_Periods;
        private String Screen_Mode;
        private Boolean Shadow_Background;
        private Boolean Keep_Screen_On;
    }

    /**
     * Posted on the default EventBus for each state event, carrying the id of the entity that
     * changed.
     */
    public static class MessageEvent {
        String Entity_ID;

        public MessageEvent(String value) {
            Entity_ID = value;
        }

        public String Get_Entity() {
            return Entity_ID;
        }
    }

    public static class Items_List {
        public Entity Entity;
        public int Type;
        public String FriendlyName;
    }

    /**
     * One task per history request. The mode set by the constructor (0, 1 or 2) decides how
     * doInBackground collects points and how onPostExecute draws them. Views are touched only in
     * onPreExecute and onPostExecute, which run on the UI thread.
     */
    static class Api_Background extends AsyncTask<Void, String, Boolean> {

        Response<ArrayList<ArrayList<Entity>>> response = null;
        final ProgressBar mProgressBar;
        String Hours;
        final Context context;
        final String Detail;
        final String Entity;
        final CardView CV;
        CardView ECV;
        Activity Act;
        CommonUtil.Event_List LEvt_Lst;
        int Mode = 0;

        //Graph Instances
        BarChart Bar_CS;
        LineChart Chart_CS;
        ArrayList<Entry> values;
        ArrayList<BarEntry> values_bar;
        ArrayList<String> dates_values;

        Api_Background(Context vContext, ProgressBar iBar, CardView Master_CV, String iEntity, String iHours, String iDetail) {
            mProgressBar = iBar;
            Hours = iHours;
            context = vContext;
            CV = Master_CV;
            Detail = iDetail;
            Entity = iEntity;
            Mode = 0;
        }

        Api_Background(Context vContext, ProgressBar iBar, CardView Master_CV, String iEntity, String iHours) {
            mProgressBar = iBar;
            Hours = iHours;
            context = vContext;
            CV = Master_CV;
            Detail = null;
            Entity = iEntity;
            Mode = 1;
        }

        Api_Background(Context vContext, ProgressBar iBar, CardView Master_CV, CardView Event_CV, String iEntity, String iHours, Activity vActivity) {
            mProgressBar = iBar;
            Hours = iHours;
            context = vContext;
            CV = Master_CV;
            ECV = Event_CV;
            Act = vActivity;
            Detail = null;
            Entity = iEntity;
            Mode = 2;
        }

        /**
         * Shows the progress bar, defaults the window to "24" hours, finds both charts inside the
         * card and starts with empty point lists. In mode 2 it also shows the bar chart and hides
         * the line chart at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.mProgressBar.setVisibility(View.VISIBLE);
            if (Hours == null) {
                Hours = "24";
            }
            Bar_CS = CV.findViewById(R.id.BarChart_ID);
            Chart_CS = CV.findViewById(R.id.Chart_ID);
            values = new ArrayList<>();
            values_bar = new ArrayList<>();
            dates_values = new ArrayList<>();
            if (Mode == 2) {
                Bar_CS.setVisibility(View.VISIBLE);
                Chart_CS.setVisibility(View.GONE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            dates_values.clear();

            //Call REST to get historic data.
            String strt = CommonUtil.Get_Start_From_Now(Hours);
            // Requests the history of this single entity from Hours ago until now. The call is
            // synchronous, which is acceptable because this runs on the background thread.
            String end = CommonUtil.Get_Start_From_Now("0");
            Call<ArrayList<ArrayList<Entity>>> call = ServiceProvider.getApiService(HA_Get_Server()).getHistory("Bearer " + HA_Get_Token(), strt, Entity, end, "");

            try {
                response = call.execute();
                ArrayList<ArrayList<Entity>> History_Data = response.body();
                // Only the first series is read, and it must hold at least two states. Otherwise
                // the task reports failure, and onPostExecute hides both charts.
                if (History_Data != null && History_Data.size() > 0) {
                    ArrayList<Entity> Entity_States = History_Data.get(0);
                    if (Entity_States.size() > 1) {
                        int inc = 0;
                        LEvt_Lst = new CommonUtil.Event_List();
                        for (int x = 0; x < Entity_States.size(); x++) {
                            // Mode 2 turns each state into an event that spans from its
                            // lastChanged to the next state's lastChanged; the last one ends now.
                            // Example: "on" at 10:00 and "off" at 10:30 give on for 10:00–10:30
                            // and off from 10:30 to now. Unknown or unavailable states are left
                            // out, but their timestamps still end the span before them.
                            if (Mode == 2) {
                                String State = Entity_States.get(x).state;
                                long Start = CommonUtil.Get_TimeStampt(Entity_States.get(x).lastChanged);
                                long End;
                                if ((x + 1) < Entity_States.size()) {
                                    End = CommonUtil.Get_TimeStampt(Entity_States.get(x + 1).lastChanged);
                                } else {
                                    End = CommonUtil.NowTS();
                                }
                                // The description is the state text, or a single space when the
                                // text is empty.
                                String Desc = " ";
                                if (Entity_States.get(x).state != null) {
                                    if (Entity_States.get(x).state.length() > 0) {
                                        Desc = Entity_States.get(x).state;
                                    }
                                }
                                if (MainActivity.Valid_State(State)) {
                                    LEvt_Lst.Add_Event(Start, End, State, Desc, -1);
                                }
                            } else {
                                if (MainActivity.Valid_State(Entity_States.get(x).state)) {
                                    float Display_Value = CommonUtil.Get_Float(Entity_States.get(x).state);
                                    //Keep only the last value of each day
                                    if ((Detail != null) && Detail.equals("24")) {
                                        // For daily detail, a state is kept only when the next
                                        // state falls on a different day of the month, which
                                        // leaves the last state of each day. Example: states on
                                        // the 3rd at 08:00 and 20:00 and on the 4th at 09:00 keep
                                        // 20:00 on the 3rd and 09:00 on the 4th. The final state
                                        // is always kept.
                                        Date Changed = new Date(CommonUtil.Get_TimeStampt(Entity_States.get(x).lastChanged));
                                        boolean Valid = true;
                                        if (x + 1 < Entity_States.size()) {
                                            Date Next_Changed = new Date(CommonUtil.Get_TimeStampt(Entity_States.get(x + 1).lastChanged));
                                            if ((Changed.getDate() == Next_Changed.getDate())) {
                                                Valid = false;
                                            }
                                        }
                                        if (!Valid) {
                                            continue;
                                        }
                                    }
                                    Date Changed = new Date(CommonUtil.Get_TimeStampt(Entity_States.get(x).lastChanged));
                                    // Labels are day/month with the zero-based month corrected, so
                                    // 3 May gives "3/5". The bar x value is the running count of
                                    // kept points, which matches the label index. Line points use
                                    // the timestamp as x.
                                    dates_values.add(String.valueOf(Changed.getDate()) + "/" +
                                            String.valueOf(Changed.getMonth() + 1));
                                    values_bar.add(new BarEntry(inc, Display_Value));
                                    values.add(new Entry(CommonUtil.Get_TimeStampt(Entity_States.get(x).lastChanged), Display_Value));
                                    inc++;
                                }
                            }
                        }
                        return true;
                    }
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Mode 0 draws a small non-interactive chart, as daily bars when Detail is "24" and as a
         * line otherwise. Mode 2 draws the stacked bar and fills the event card, and mode 1 draws
         * the interactive line. On failure both charts are hidden.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            this.mProgressBar.setVisibility(View.GONE);
            if (success) {
                if (Mode == 0) {
                    //Paint results
                    if ((Detail != null) && Detail.equals("24")) {
                        Build_Bar_Defaults(Bar_CS, dates_values);
                        Build_Bar_Paint(context, Bar_CS, values_bar);
                        Chart_CS.setVisibility(View.GONE);
                        Bar_CS.setVisibility(View.VISIBLE);
                    } else {
                        Build_Chart_Defaults(Chart_CS, false);
                        Build_Chart_Paint(context, Chart_CS, values);
                        Chart_CS.setVisibility(View.VISIBLE);
                        Bar_CS.setVisibility(View.GONE);
                    }
                } else if (Mode == 2) {
                    //Build and paint the stacked chart with default colors
                    LEvt_Lst.Set_Colors();
                    Build_Stacked_Bar_Defaults(Bar_CS);
                    Build_Stacked_Bar_Paint(Bar_CS, LEvt_Lst);
                    Bar_CS.setVisibility(View.VISIBLE);
                    Show_Events(ECV, LEvt_Lst.Get_Dates(), LEvt_Lst.Get_Values(), Act);
                } else {
                    Build_Chart_Defaults(Chart_CS, true);
                    Build_Chart_Paint(context, Chart_CS, values);
                    Chart_CS.setVisibility(View.VISIBLE);
                }
            } else {
                Bar_CS.setVisibility(View.GONE);
                Chart_CS.setVisibility(View.GONE);
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Lists events newest first from two parallel lists, which must have equal length because a
     * row reads both at the same index. The item count comes from Values.
     */
    public static class Events_Adapter extends RecyclerView.Adapter<Events_Adapter.MyViewHolder> {

        ArrayList<Long> Dates_Values;
        ArrayList<String> Values;

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Appends to both lists in place; the rows appear only after the caller notifies the
         * adapter.
         */
        public void Add_Event(Long Ev_Time, String Ev_Desc) {
            //Add new items from historic view
            if (Dates_Values != null) {
                Dates_Values.add(Ev_Time);
            }
            if (Values != null) {
                Values.add(Ev_Desc);
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private CardView lView;

            /**
             * Each row card is set to fill the width and wrap its height.
             */
            private MyViewHolder(final CardView view) {
                super(view);
                lView = view;
                lView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        private Events_Adapter(ArrayList<Long> Dates_Values, ArrayList<String> Values) {
            this.Dates_Values = Dates_Values;
            this.Values = Values;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CardView eventCard = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.events_list, parent, false);
            return new MyViewHolder(eventCard);
        }

        /**
         * Position p shows element size-p-1, so with 4 events position 0 shows the last one. The
         * day header appears on the first row and whenever the day of the month differs from the
         * row above, which is element size-p. Exceptions are only logged, which can leave a row
         * partly filled.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            TextView Time = holder.lView.findViewById(R.id.Date_ID);
            TextView Val = holder.lView.findViewById(R.id.Value_ID);
            try {

                if (position < Values.size()) {
                    //Events are shown newest first
                    Date Act_Evt = new Date(Dates_Values.get(Values.size() - position - 1));
                    Date Last_Evt = Act_Evt;
                    if (position > 0) {
                        Last_Evt = new Date(Dates_Values.get(Values.size() - position));
                    }

                    //Show the day header only when the day changes
                    if ((Last_Evt.getDate() != Act_Evt.getDate()) || (position == 0)) {
                        TextView tfec = holder.lView.findViewById(R.id.Fecha_ID);
                        tfec.setText(DateFormat.format("dd", Act_Evt));

                        TextView tmon = holder.lView.findViewById(R.id.Month_ID);
                        tmon.setText(DateFormat.format("MMM", Act_Evt));

                        TextView tDoW = holder.lView.findViewById(R.id.DoW_ID);
                        tDoW.setText("( " + CommonUtil.UpperCapital((String) DateFormat.format("EEEE", Act_Evt)) + " )");

                        RelativeLayout lHeader = holder.lView.findViewById(R.id.DayBox_ID);
                        lHeader.setVisibility(View.VISIBLE);
                    } else {
                        RelativeLayout lHeader = holder.lView.findViewById(R.id.DayBox_ID);
                        lHeader.setVisibility(View.GONE);
                    }
                    SimpleDateFormat pdate = new SimpleDateFormat("HH:mm:ss");
                    Time.setText(pdate.format(Act_Evt));
                    Val.setText(Values.get(Values.size() - position - 1));
                }
            } catch (Exception ex) {
                MainActivity.Show_Debug("Exception", ex.getMessage());
            }
        }

        @Override
        public int getItemCount() {
            return Values.size();
        }
    }

    /**
     * Runs one login: spinner on, close old connections, fetch all states, store them in the
     * database, mark connected, then bind DataSyncService on the UI thread. Any failure shows a
     * RETRY snackbar and leaves the service unbound.
     */
    private class UserLoginTask extends AsyncTask<Void, String, Boolean> {

        private final String mUri;
        private final String mToken;

        UserLoginTask(String uri, String token) {
            mUri = uri;
            mToken = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Show_Connecting(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                //Close Running services
                Close_Connections();
                // Uses the raw states call with the "Bearer " token built by the timer; the
                // response text is parsed into an Entity list.
                Call<String> callStates = ServiceProvider.getRawApiService(mUri).rawStates(mToken);
                Response<String> response = callStates.execute();
                if (response.code() == 200) {
                    //Process Valid data and start DataSyncService
                    Type listType = new TypeToken<ArrayList<Entity>>() {
                    }.getType();
                    // The database is cleared before inserting, so it holds only the states from
                    // this login.
                    ArrayList<Entity> data = CommonUtil.inflate(response.body(), listType);
                    Entities_DbMan = DatabaseManager.getInstance(MainActivity.this);
                    Entities_DbMan.clear();
                    Entities_DbMan.updateTables(data);
                } else {
                    Set_Connection_Status(false);
                    runOnUiThread(() -> Show_Connecting(false));
                    // 401 and 404 get fixed messages; other codes show the server's reason phrase.
                    // Each of these snackbars offers RETRY, which restarts the timer.
                    if (response.code() == 401) {
                        MainActivity.Show_Debug("Connection", "Bad_Connection: Invalid Password");
                        My_Toast_Error("Invalid Password", SNACK_RETRY);
                    } else if (response.code() == 404) {
                        MainActivity.Show_Debug("Connection", "Bad_Connection: Invalid HA_Server");
                        My_Toast_Error("Invalid HA_Server", SNACK_RETRY);
                    } else {
                        MainActivity.Show_Debug("Connection", "Bad_Connection: " + response.code() + " - " + response.message());
                        My_Toast_Error(response.message(), SNACK_RETRY);
                    }
                    return false;
                }
            } catch (Exception e) {
                Set_Connection_Status(false);
                MainActivity.Show_Debug("Connection", "Exception: " + e.getLocalizedMessage());
                My_Toast_Error(e.getLocalizedMessage(), SNACK_RETRY);
                return false;
            }
            // The flag is set true before onPostExecute binds the service, so the timer's check
            // already sees a live connection.
            Set_Connection_Status(true);
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Binding happens here on the UI thread. The spinner stays visible until the first
         * SOCKET_RESULT arrives.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                Intent serviceIntent = new Intent(MainActivity.this, DataSyncService.class);
                My_bindService(serviceIntent, mConnection);
            }
        }

        @Override
        protected void onCancelled() {
            MainActivity.Show_Debug("Connection", "Cancelled");
        }
    }
}
