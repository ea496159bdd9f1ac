package com.lannotia.views;

import android.app.Activity;
import android.os.Bundle;

import com.att.rs.R;

import device.DeviceControl;

/** Shows the privacy policy; when opened for acceptance, Accept records it and returns OK. */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        findViewById(R.id.privacy_accept).setOnClickListener(v -> {
            DeviceControl.setPrivacyAccepted(true);
            setResult(RESULT_OK);
            finish();
        });
    }
}
