package com.lannotia.remotecontrol.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.att.rs.R;

/**
 * Asks the user whether a grey-listed app may be shared; the answer goes back as "lannotia.aclack"
 * with the request it answers.
 */
public class Acl extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);
        ((TextView) findViewById(R.id.dialog_text)).setText(getIntent().getStringExtra("body"));
        findViewById(R.id.buttonYes).setOnClickListener(v -> answer(true));
        findViewById(R.id.buttonNo).setOnClickListener(v -> answer(false));
    }

    private void answer(boolean allowed) {
        Intent ack = new Intent("lannotia.aclack");
        ack.setPackage(getPackageName());
        ack.putExtras(getIntent());
        ack.putExtra("allow", allowed);
        sendBroadcast(ack);
        finish();
    }
}
