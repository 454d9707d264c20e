/*
 * Hosts a preference screen that replaces the activity's content with PrefsFragment. The fragment
 * inflates preferences from XML, then sets two list preferences and two switch preferences from
 * MainActivity's getters. Each change listener writes the new value back through the matching
 * MainActivity setter, and the lists refresh their summaries to show the current value.
 */
package com.client.smarthomeassistant.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.R;

public class Menu_Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ContextCompat.getColor(getApplicationContext(), android.R.color.background_dark);
        // Replacing android.R.id.content puts the fragment in the root content view, so no layout
        // is set for this activity.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new PrefsFragment())
                .commit();
    }

    public static class PrefsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);


            ListPreference time_periods_list = getPreferenceManager().findPreference("time_periods");
            time_periods_list.setSingleLineTitle(false);
            // The initial selection comes from MainActivity.Get_Time_Periods(), and
            // Set_Time_Periods then shows that same value as the summary.
            time_periods_list.setValue(MainActivity.Get_Time_Periods());
            Set_Time_Periods(time_periods_list);

            time_periods_list.setOnPreferenceChangeListener((preference, newValue) -> {

                ListPreference listPreference = getPreferenceManager().findPreference("time_periods");
                // The setter must run before Set_Time_Periods, because the summary is read back
                // through MainActivity.Get_Time_Periods(); reversed, it would show the old value.
                // Returning true lets the preference accept the change.
                MainActivity.Set_Time_Periods(newValue.toString());
                Set_Time_Periods(listPreference);
                return true;
            });


            ListPreference screen_mode_list = getPreferenceManager().findPreference("screen_mode");
            screen_mode_list.setSingleLineTitle(false);
            screen_mode_list.setValue(MainActivity.Get_Screen_Mode());
            Set_Screen_Mode(screen_mode_list);


            screen_mode_list.setOnPreferenceChangeListener((preference, newValue) -> {
                ListPreference listPreference = getPreferenceManager().findPreference("screen_mode");
                // As with time periods, MainActivity is updated first so that Set_Screen_Mode
                // reads the new value for the summary.
                MainActivity.Set_Screen_Mode(newValue.toString());
                Set_Screen_Mode(listPreference);
                return true;
            });

            SwitchPreference shad_switch = getPreferenceManager().findPreference("shadow_background");
            shad_switch.setChecked(MainActivity.Get_Shadow_Background());

            shad_switch.setOnPreferenceChangeListener((preference, newValue) -> {
               // SwitchPreference passes a Boolean as newValue, so the cast unboxes it for
               // MainActivity.
               MainActivity.Set_Shadow_Background((boolean) newValue);
                return true;
            });

            SwitchPreference keep_screen_switch = getPreferenceManager().findPreference("keep_screen_on");
            keep_screen_switch.setChecked(MainActivity.Get_Keep_Screen_On());

            keep_screen_switch.setOnPreferenceChangeListener((preference, newValue) -> {
                MainActivity.Set_Keep_Screen_On((boolean) newValue);
                return true;
            });
        }

        /**
         * The summary shows whatever MainActivity.Get_Time_Periods() currently returns, so the
         * summary only changes when MainActivity's value does.
         */
        private void Set_Time_Periods(ListPreference listPreference) {
            listPreference.setSummary(MainActivity.Get_Time_Periods());
            listPreference.setSingleLineTitle(false);
        }

        private void Set_Screen_Mode(ListPreference screen_mode_list) {
            screen_mode_list.setSummary(MainActivity.Get_Screen_Mode());
            screen_mode_list.setSingleLineTitle(false);
        }



    }
}
