/*
 * Loads the automation entities from DatabaseManager on a background task and lists them as cards
 * in a RecyclerView, showing a progress spinner while loading. Each card shows the entity's
 * friendly name, its last-changed date and a switch set from its state. Tapping the switch sends
 * turn_on or turn_off through MainActivity.mService, and a long press opens ShowDetailActivity for
 * that entity. onCreate must look up the spinner before starting Load_Data, because the task's
 * pre- and post-execute steps show and hide it.
 */
package com.client.smarthomeassistant.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;
import com.client.smarthomeassistant.services.CommonUtil;
import com.client.smarthomeassistant.services.DatabaseManager;
import com.client.smarthomeassistant.services.Entity;

import java.util.List;

public class Automations extends AppCompatActivity {

    private ProgressBar spinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.automations);

        setTitle("Automations");

        ContextCompat.getColor(getApplicationContext(), android.R.color.background_dark);
        spinner = findViewById(R.id.mpg_progressBar);

        new Load_Data(this).execute();
    }


    /**
     * Runs on the AsyncTask worker thread, so the database query stays off the UI thread.
     */
    private List<Entity> Load_Data_Background () {

        return DatabaseManager.getInstance(this).getAutomations();
    }


    /**
     * Runs on the UI thread after loading; if the layout has no automation_list view it returns
     * without building the list, and the caller still hides the spinner.
     */
    private void Show_Data (List<Entity> Automation_List, Activity activity) {

        RecyclerView automation_list  = findViewById(R.id.automation_list);

        if (automation_list == null)
            return;

        automation_list.setLayoutManager(new LinearLayoutManager(this));

        automation_list.setAdapter(new Automation_Adapter(Automation_List, activity));
    }



    /**
     * Inner, non-static class, so it can reach the outer activity's spinner, Load_Data_Background
     * and Show_Data.
     */
    public class Load_Data   extends AsyncTask<Void, Integer, Boolean> {

        private Activity activity;

        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
         * so the list is set before it is shown.
         */
        List<Entity> Automat_List;

        private Load_Data(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            Automat_List = Load_Data_Background();

            // The Boolean result is passed to onPostExecute but nothing there reads it.
            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Show_Data (Automat_List, activity);

            spinner.setVisibility(View.GONE);

        }
    }






    /**
     * Binds each Entity in the given list to one card; the list is held as passed, and the item
     * count follows its size.
     */
    public class Automation_Adapter extends RecyclerView.Adapter<Automation_Adapter.MyViewHolder> {

        private final List<Entity> values;
        Activity activity;

        private Automation_Adapter(List<Entity> values, Activity activity) {
            this.values = values;
            this.activity = activity;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            CardView v = (CardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.items_automation, parent, false);

            return new MyViewHolder(v);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private CardView cardView;

            private MyViewHolder(CardView v) {
                super(v);

                cardView = v;

                cardView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            if (position > values.size())
              return;

            Entity entity = values.get(position);

            if (entity == null)
                return;

            // Set on every bind, so a recycled card gets a listener for its current entity; the
            // detail screen receives the entity id under the key "Entity".
            holder.cardView.setOnLongClickListener(v -> {

                Intent intent = new Intent(activity, ShowDetailActivity.class);
                intent.putExtra("Entity", entity.entityId);
                startActivity(intent);
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

                return true;
            });

            TextView  id_view = holder.cardView.findViewById(R.id.aut_id);
            id_view.setText(entity.getFriendlyName());

            TextView  last_chg_id = holder.cardView.findViewById(R.id.last_chg_id_value);
            last_chg_id.setText(CommonUtil.Get_Date_String(entity.lastChanged));

            SwitchCompat state_switch = holder.cardView.findViewById(R.id.state_id);

           if (state_switch == null)
              return;

            // The comparison ignores case, so a state of "on" or "On" also checks the switch; any
            // other value leaves it unchecked.
            if (entity.state.toUpperCase().equals("ON")) {
                state_switch.setChecked(true);
            } else{
                state_switch.setChecked(false);
            }

            // A click has already toggled the switch when this runs, so isChecked() gives the new
            // position: checked sends turn_on, unchecked sends turn_off.
            state_switch.setOnClickListener(v -> {

                if (state_switch.isChecked()) {
                    MainActivity.mService.Trogle_Button(entity.getFriendlyDomainName(), "turn_on", entity.entityId);
                } else {
                    MainActivity.mService.Trogle_Button( entity.getFriendlyDomainName(), "turn_off", entity.entityId);
                }
            });

        }


        @Override
        public int getItemCount() {
            return values.size();
        }
    }





}
