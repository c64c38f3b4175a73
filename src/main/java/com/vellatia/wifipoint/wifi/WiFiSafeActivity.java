package com.vellatia.wifipoint.wifi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vellatia.wifipoint.wifi.fragment.WiFiSafeFragment;

/**
 * The safety scan screen.
 */
public class WiFiSafeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WiFiSafeFragment()).commit();
        }
    }
}
