/*
 * Displays the privacy policy screen, whose content comes entirely from the inflated
 * activity_privacy_policy layout.
 */
package com.client.smarthomeassistant.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.client.smarthomeassistant.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
    }
}
