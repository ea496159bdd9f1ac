/*
 * Shows a reconnect prompt with accept and decline buttons, reports the user's choice to the rest
 * of the package by broadcast, and then ends its own process. onCreate announces the start with
 * RECONNECT_START, registers a receiver for ExitAll, and picks the body text from the launching
 * intent's "confirm" extra. A button click, an ExitAll broadcast, or a pause while finishOnPause
 * is still true each sends a "lannotia.reconnectstatus" broadcast with a status. Each of these
 * paths then unregisters the receiver and kills the process. Every broadcast is limited to this
 * package and to the permission from BroadcastPermissions.
 */
package app.reconnect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.rs.R;

import logging.Logger;
import permissions.BroadcastPermissions;
import app.session.SessionPreferences;
import app.support.AppUtils;
import ui.UiText;

import java.util.Locale;

public class ReconnectActivity extends Activity implements View.OnClickListener {

	/**
	 * Handles the ExitAll broadcast by reporting RESULT_CANCELED. The received intent itself is
	 * reused: its action is rewritten and the status extra is added before it is sent again.
	 */
	private class ExitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("lannotia.activityIntent.ExitAll")) {
				try {
					Logger.log("ButtonDeclined to AP to Clean-up");
					// Cleared first, so that onPause, if it runs during finish(), does not send a
					// second status with RESULT_FIRST_USER.
					finishOnPause = false;
					intent.setAction("lannotia.reconnectstatus");
					intent.putExtra("status", RESULT_CANCELED);
					intent.setPackage(getPackageName());
					sendBroadcast(intent, BroadcastPermissions.getPermission());
				} catch (Exception e) {
					Logger.logException(e);
				}
				// These steps sit outside the try, so the activity still ends and the process is
				// still killed when sending the status fails.
				ReconnectActivity.this.finish();
				unregisterReceiver(exitReceiver);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	/**
	 * Stays true until a button or ExitAll decides; while it is true, onPause treats leaving the
	 * screen as an answer of its own.
	 */
	boolean finishOnPause = true;
	ExitReceiver exitReceiver = null;

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		if( v.getId() == R.id.buttonAccept ){
			Logger.log("ButtonAccept");
			this.finishOnPause=false;
			i.setAction("lannotia.reconnectstatus");
			// Status values sent: RESULT_OK accept, RESULT_CANCELED decline or ExitAll, RESULT_FIRST_USER left by pause.
			i.putExtra("status", RESULT_OK);
			// Expects the launching intent to carry extras; a missing "confirm" reads as false, so
			// the status echoes the launch value either way.
			if(this.getIntent().getExtras().getBoolean("confirm")){
				i.putExtra("confirm",true);
			}else{
				i.putExtra("confirm",false);
			}
			i.putExtra("reboot",this.getIntent().getExtras().getBoolean("reboot"));		
			i.setPackage(getPackageName());
			sendBroadcast(i, BroadcastPermissions.getPermission());
		}else if( v.getId() == R.id.buttonDecline  ){
			Logger.log("ButtonDeclined");
			this.finishOnPause=false;
			i.setAction("lannotia.reconnectstatus");
			i.putExtra("status", RESULT_CANCELED);
			if(this.getIntent().getExtras().getBoolean("confirm")){
				i.putExtra("confirm",true);
			}else{
				i.putExtra("confirm",false);
			}
			i.putExtra("reboot",this.getIntent().getExtras().getBoolean("reboot"));	
			i.setPackage(getPackageName());
			sendBroadcast(i, BroadcastPermissions.getPermission());
			// The uninstall check runs only on decline, after the status has already been
			// broadcast.
			if (SessionPreferences.getInstance(this.getApplicationContext()).isUninstallSupported()) {
				AppUtils.getInstance(this.getApplicationContext()).uninstallIfNeeded();
			}
		}
		// Any click ends here, accept, decline or another view: it announces RECONNECT_EXIT,
		// unregisters the receiver and kills the process, so the screen is never shown idle again
		// after a click.
		i = new Intent();
		i.setAction("lannotia.activityIntent.RECONNECT_EXIT");
		i.setPackage(this.getPackageName());
		sendBroadcast(i, BroadcastPermissions.getPermission());
		unregisterReceiver(exitReceiver);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log("ReConnect onCreate");
		super.onCreate(savedInstanceState);
		
		Intent k = new Intent();
		k.setAction("lannotia.activityIntent.RECONNECT_START");
		k.setPackage(this.getPackageName());
		sendBroadcast(k, BroadcastPermissions.getPermission());
		
		IntentFilter filters = new IntentFilter();
		filters.addAction("lannotia.activityIntent.ExitAll");
		// With priority 999, this receiver is placed ahead of lower-priority receivers of an
		// ordered ExitAll broadcast.
		filters.setPriority(999);
		exitReceiver = new ExitReceiver();
		// Registered with the broadcast permission, so only senders holding it can reach this
		// receiver.
		registerReceiver(exitReceiver, filters, BroadcastPermissions.getPermission(), null);
		
		setContentView(R.layout.reconnection);
		String reconTitle = UiText.RE_CONNECT_TITLE.getText(this.getApplicationContext()).toUpperCase(Locale.getDefault());
		((TextView)findViewById(R.id.textReconnectionTitle)).setText(reconTitle);
		// Without a "confirm" extra, the body text is left as the layout provides it.
		if(this.getIntent().hasExtra("confirm")){
			String reconText;
			if(this.getIntent().getExtras().getBoolean("confirm")){
				reconText = UiText.RE_CONNECT_TEXT_ENSURE.getText(this.getApplicationContext());
				((TextView)findViewById(R.id.textReconnectionText)).setText(reconText);
			}else{
				reconText = UiText.RE_CONNECT_TEXT.getText(this.getApplicationContext());
				((TextView)findViewById(R.id.textReconnectionText)).setText(reconText);
			}
		}
		
		String accept = UiText.RE_CONNECT_START.getText(this.getApplicationContext());
		((Button)findViewById(R.id.buttonAccept)).setText(accept);
		
		String decline = UiText.RE_CONNECT_END.getText(this.getApplicationContext());
		((Button)findViewById(R.id.buttonDecline)).setText(decline);
		
		findViewById(R.id.buttonAccept).setOnClickListener(this);
		findViewById(R.id.buttonDecline).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		Logger.log("Reconnect Destroy");
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.log("RECONNECT started again");
		super.onNewIntent(intent);
		// Calls onResume directly; here onResume only logs, so nothing else is refreshed.
		onResume();
	}

	@Override
	public void onPause() {
		Logger.log("onPause");
		super.onPause();
		// RECONNECT_EXIT goes out on every pause, including one that follows a decision already
		// made.
		Intent i = new Intent();
		i.setAction("lannotia.activityIntent.RECONNECT_EXIT");
		i.setPackage(this.getPackageName());
		sendBroadcast(i, BroadcastPermissions.getPermission());
		// Still true only when neither a button nor ExitAll has answered, so leaving the screen is
		// reported as RESULT_FIRST_USER and ends the process.
		if(this.finishOnPause){
			Intent m = new Intent();
			m.setAction("lannotia.reconnectstatus");
			m.putExtra("status", RESULT_FIRST_USER);
			m.putExtra("confirm",this.getIntent().getExtras().getBoolean("confirm"));
			m.putExtra("reboot",this.getIntent().getExtras().getBoolean("reboot"));
			m.setPackage(getPackageName());
			sendBroadcast(m, BroadcastPermissions.getPermission());
			this.finishOnPause=false;
			Logger.log("calling finish");
			finish();
			unregisterReceiver(exitReceiver);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override
	public void onResume() {
		Logger.log("onResume");
		super.onResume();
	}
}
