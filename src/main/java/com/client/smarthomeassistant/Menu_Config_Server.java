package com.client.smarthomeassistant;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.function.Consumer;

/**
 * Server configuration, in the same form as Menu_Preferences: every field starts from MainActivity's
 * value and writes each change back to it; MainActivity saves them when this screen returns.
 */
public class Menu_Config_Server extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new ConfigFragment())
                .commit();
    }

    public static class ConfigFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.config_server, rootKey);
            // The URL getters add the scheme's default port when there is none, so the fields show the address
            // that is actually used; saving it unchanged keeps the same server.
            Bind("place", MainActivity.HA_Get_Place(), MainActivity::HA_Set_Place, false);
            Bind("server_name", MainActivity.HA_Get_Server_Name(), MainActivity::HA_Set_Server_Name, false);
            Bind("internet_url", MainActivity.HA_Get_Internet_Server(), MainActivity::HA_Set_Internet_Server, false);
            Bind("local_url", MainActivity.HA_Get_Local_Server(), MainActivity::HA_Set_Local_Server, false);
            Bind("token", MainActivity.HA_Get_Token(), MainActivity::HA_Set_Token, true);
        }

        private void Bind(String key, String value, Consumer<String> setter, boolean hidden) {
            EditTextPreference pref = getPreferenceManager().findPreference(key);
            pref.setSingleLineTitle(false);
            pref.setText(value);
            Set_Summary(pref, value, hidden);
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                String text = newValue.toString().trim();
                setter.accept(text);
                Set_Summary(pref, text, hidden);
                return true;
            });
        }

        private void Set_Summary(EditTextPreference pref, String value, boolean hidden) {
            pref.setSummary(hidden && value != null && value.length() > 0 ? "********" : value);
        }
    }
}
