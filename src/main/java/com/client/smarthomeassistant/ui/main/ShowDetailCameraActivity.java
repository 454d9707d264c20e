/*
 * Shows a live MJPEG stream of one camera entity. onCreate reads an entity id from the intent
 * extras and looks the entity up through DatabaseManager. It rewrites the entity's picture path
 * into a stream path and joins it to the server base from MainActivity. It then fills the title
 * and hands the URL and a progress bar to the MjpegView before starting the stream, which
 * onDestroy stops.
 */
package com.client.smarthomeassistant.ui.main;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.greenrobot.eventbus.EventBus;

public class ShowDetailCameraActivity extends AppCompatActivity {

    /**
     * Static, so the looked-up entity is shared by all instances and keeps its earlier value when
     * the intent carries no extras.
     */
    static Entity Entity_From_Activity;
    MjpegView viewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here so onDestroy skips stopStream when the layout lookup below never assigns a
        // viewer.
        viewer = null;
        setContentView(R.layout.activity_show_detail_camera);
        if (MainActivity.Get_Keep_Screen_On())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Show_Debug("Activity", "Start Detail Camera activity...");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String Entity_From_Int= extras.getString("Entity");
            Entity_From_Activity = DatabaseManager.getEntityById(Entity_From_Int);
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> finish());
        Show_Debug("Activity","End Detail activity...");
        // No separator is added, so the server base and the rewritten picture path are joined
        // exactly as they are.
        Uri url=Uri.parse( MainActivity.HA_Get_Server() + Get_Stream_Value(Entity_From_Activity.attributes.entityPicture));
        Show_Debug("Json result parser","Loading image..." + url.toString());
        CoordinatorLayout coordinatorLayout = findViewById(R.id.Coord_ID);
        if(coordinatorLayout!=null) {
            viewer = coordinatorLayout.findViewById(R.id.video_ID);
            ProgressBar Prog = coordinatorLayout.findViewById(R.id.PG_ID2);
            TextView title = coordinatorLayout.findViewById(R.id.card_Tittle2);
            // Without a title the view is made INVISIBLE rather than GONE, so it still takes up
            // its space in the layout.
            if (Entity_From_Activity.attributes.title != null) {
                title.setText(Entity_From_Activity.attributes.title);
                title.setVisibility(View.VISIBLE);
            }
            else
            title.setVisibility(View.INVISIBLE);

            // All view settings and the progress bar are given to the viewer before startStream is
            // called.
            viewer.setEntity(Entity_From_Activity.entityId);
            viewer.setMode(MjpegView.MODE_BEST_FIT);
            viewer.setSupportPinchZoomAndPan(true);
            viewer.setAdjustHeight(true);

            viewer.setUrl(url.toString());
            viewer.setProgressBar(Prog);
            viewer.startStream();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(viewer!=null) viewer.stopStream();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade animations replace the default close transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // Turns a camera snapshot path into the matching MJPEG stream path
    private String Get_Stream_Value(String input){
        // String.replace changes every occurrence, so "/api/camera_proxy/cam1" becomes
        // "/api/camera_proxy_stream/cam1".
        return input.replace("camera_proxy","camera_proxy_stream");
    }

    private static void Show_Debug(String Title, String Mess){
        MainActivity.Show_Debug(Title, Mess);
    }
}
