package com.lannotia.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.att.rs.R;
import com.lannotia.aplistener.dialogs.End;

import app.session.SessionPreferences;
import session.SessionLayerEvents;
import ui.UiText;

/** The in-session screen: the product name, the session's state, and End. */
public class InSessionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_session);
        ((TextView) findViewById(R.id.product_name)).setText(UiText.PRODUCT_NAME.getText(this));
        findViewById(R.id.end_session).setOnClickListener(v -> startActivity(new Intent(this, End.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        int state = SessionPreferences.getInstance(this).getApSessionState();
        ((TextView) findViewById(R.id.session_state)).setText(SessionLayerEvents.values()[state].name());
    }
}
