/*
 * Consent prompt for a module or feature request, built on the fields ConsentBaseActivity reads
 * from the intent. onCreate finishes for other notification types and registers a screen-state
 * receiver and a cache listener, and onResume fills in the prompt text. A single result goes back
 * through sendResult: Accept or Deny from the buttons, or None when the session is cleaned up,
 * suspended or idle, or when the screen is left while unlocked. onDestroy broadcasts END_EXIT and
 * releases the receiver, the listener and the UserConsent flag.
 */
package com.lannotia.views;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.rs.R;

import core.ConsentResult;

import logging.Logger;

import modules.ModuleNames;

import app.session.SessionPreferences;

import permissions.BroadcastPermissions;

import session.SessionLayerEvents;

import app.support.ConfigCache;

import ui.UiText;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SvcReqUserConsentActivity extends ConsentBaseActivity {

	/**
	 * Set by onUserLeaveHint so that onPause can finish the screen.
	 */
	private boolean leftApp = false;
	private ToolConsentListener stateListener;
	/**
	 * True between a screen-off or shutdown broadcast and the next screen-on, so onStop can tell a
	 * screen timeout from the user leaving.
	 */
	AtomicBoolean screenOff = new AtomicBoolean(false);
	ScreenStateReceiver screenReceiver;
	String moduleLabel;
	private boolean isDeviceLocked() {
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isDeviceLocked();
	}
	
	/**
	 * Accept sends a null bundle, which sendResult replaces with an empty one; if a result was
	 * already sent, the button only finishes the screen.
	 */
	public void acceptClicked(View view) {
		sendResult(ConsentResult.Accept.ordinal(), null);
		finish();
	}
	
	public void denyClicked(View view) {
		sendResult(ConsentResult.Deny.ordinal(), new Bundle());
		finish();
	}
	
	/**
	 * Back is swallowed, so the prompt closes only through a choice or the session events below.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(notificationType != null) {
			// finish() does not return, so the layout and registrations below still happen and are
			// released in onDestroy.
			if(!notificationType.isModuleRequest() && !notificationType.isFeatureRequest()) {
				finish();
			}
		}
		setContentView(R.layout.activity_svc_req_user_consent);
		if(notificationType.isModuleRequest()) {
			moduleLabel = ModuleNames.getName(moduleId);
			// Module ids: -32762 file manager, -32767 remote session, -32761 command line
			switch (moduleId) {
			case -32762:
				moduleLabel = "File Manager";
				break;
			case -32767:
				moduleLabel = "Remote Session";
				break;
			case -32761:
				moduleLabel = "Command Line";
				break;
			// Any other id is labelled as a remote session.
			default:
				moduleLabel = "Remote Session";
				break;
			}
		}
		screenReceiver = new ScreenStateReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		this.registerReceiver(screenReceiver, filter);
		stateListener = new ToolConsentListener();
		ArrayList<String> keysList = new ArrayList<>();
		keysList.add("SESSION_SUSPENDED");
		keysList.add("ToolState:");
		keysList.add(SessionPreferences.AP_SESSION_STATE_KEY);
		// ToolConsentListener checks these key changes, and it matches the ToolState: entry only
		// as ToolState: followed by this moduleId.
		ConfigCache.registerKeys(stateListener, keysList);
		((Button)findViewById(R.id.buttonDecline)).setText(UiText.DENY.resolve(getApplicationContext()));
		((Button)findViewById(R.id.buttonAccept)).setText(UiText.CLI_ALLOW.resolve(getApplicationContext()));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent("lannotia.activityIntent.END_EXIT");
		intent.setPackage(getPackageName());
		sendBroadcast(intent, BroadcastPermissions.getPermission());
		Logger.debug("STUb onActivity Destroy");
		unregisterReceiver(screenReceiver);
		ConfigCache.unregisterKeys(stateListener, null);
		ConfigCache.removeBoolean("UserConsent");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(notificationType.isModuleRequest()) {
			// For module requests a new intent discards the pending request through the receiver
			// directly, outside sendResult's once-only guard. A ToolDisconnect: extra then
			// finishes the screen.
			resultReceiver.send(ConsentResult.Discard.ordinal(), new Bundle());
			if(intent.hasExtra("ToolDisconnect:")) {
				finish();
				return;
			}
		}
		resultReceiver = getIntent().getParcelableExtra("RESULT_RECEIVER");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the app finishes the prompt only for module requests, only without
		// CARRIER_SUPPORT, and only while the device is unlocked.
		if(!notificationType.isFeatureRequest() && !ConfigCache.getPersistentBoolean(this, "CARRIER_SUPPORT", Boolean.FALSE)) {
			if(!isDeviceLocked()) {
				if(leftApp) {
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts empty, so an unlisted module id or a disabled SR or SS feature shows no text.
		String text = "";
		if(notificationType.isModuleRequest()) {
			switch (moduleId) {
			case -32761:
				text = UiText.CLI_AUTHENTICATION_TEXT.resolve(getApplicationContext());
				break;
			case -32762:
				text = UiText.FM_AUTHENTICATION_TEXT.resolve(getApplicationContext());
				break;
			case -32767:
				text = UiText.RC_AUTHENTICATION_TEXT.resolve(getApplicationContext());
				break;
			}
			((TextView)findViewById(R.id.launcher_svc_req_user_consent_text)).setText(text);
		} 
		if(notificationType.isFeatureRequest()) {
			switch (feature) {
			case XRC:
				if(featureEnabled) {
					text = UiText.LAUNCHER_SVC_REQ_USER_CONSENT_TEXT.resolve(getApplicationContext());
				} else {
					// Revoking XRC turns the prompt into a yes/no question about Remote Control.
					text = String.format(UiText.LAUNCHER_FEATURE_REVOKE_USER_CONSENT_TEXT.resolve(getApplicationContext()), "Remote Control");
					((Button)findViewById(R.id.buttonDecline)).setText(UiText.NO.resolve(getApplicationContext()));
					((Button)findViewById(R.id.buttonAccept)).setText(UiText.YES.resolve(getApplicationContext()));
				}
				break;
			case SR:
				if(featureEnabled) {
					text = UiText.SVC_REQ_SR_CONSENT_TEXT.resolve(getApplicationContext());
				}
				break;
			case SS:
				if(featureEnabled) {
					text = UiText.SVC_REQ_SS_CONSENT_TEXT.resolve(getApplicationContext());
				}
				break;
			}
			((TextView)findViewById(R.id.launcher_svc_req_user_consent_text)).setText(text);
		}
		// UserConsent stays true while the prompt is shown; onUserLeaveHint sets it false and
		// onDestroy removes it.
		ConfigCache.setBoolean("UserConsent", Boolean.TRUE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stopping while unlocked, with the screen on and no result yet, counts as leaving, and a
		// module request without CARRIER_SUPPORT answers None and closes. A locked device or a
		// screen-off stop keeps the prompt open.
		if(!isDeviceLocked()) {
			if(!screenOff.get() && !resultSent) {
				if(!notificationType.isFeatureRequest() && !ConfigCache.getPersistentBoolean(this, "CARRIER_SUPPORT", Boolean.FALSE)) {
					sendResult(ConsentResult.None.ordinal(), new Bundle());
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		ConfigCache.setBoolean("UserConsent", Boolean.FALSE);
		leftApp = true;
	}
	
	private class ToolConsentListener implements ConfigCache.ChangeListener {

		@Override
		public void onValueSet(String key) {
			if(key.equalsIgnoreCase("ToolState:" + moduleId)) {
				// The module's tool state going to CLEANUP or IDLE ends the prompt with None; IDLE
				// is also read when the key is unset.
				if(ConfigCache.getEnumOrDefault(key, SessionLayerEvents.IDLE) == SessionLayerEvents.CLEANUP || ConfigCache.getEnumOrDefault(key, SessionLayerEvents.IDLE) == SessionLayerEvents.IDLE) {
					SvcReqUserConsentActivity.this.sendResult(ConsentResult.None.ordinal(), null);
					finish();
				}
			}
			if(key.equalsIgnoreCase(SessionPreferences.AP_SESSION_STATE_KEY)) {
				// The AP session entering CLEANUP or SUSPEND, or SESSION_SUSPENDED being set true,
				// likewise answers None; sendResult drops any repeat.
				if(ConfigCache.getInteger(key) == SessionLayerEvents.CLEANUP.ordinal() || ConfigCache.getInteger(key) == SessionLayerEvents.SUSPEND.ordinal()) {
					SvcReqUserConsentActivity.this.sendResult(ConsentResult.None.ordinal(), new Bundle());
					finish();
				}
			}
			if(key.equalsIgnoreCase("SESSION_SUSPENDED")) {
				if(ConfigCache.getBoolean("SESSION_SUSPENDED")) {
					SvcReqUserConsentActivity.this.sendResult(ConsentResult.None.ordinal(), new Bundle());
					finish();
				}
			}
		}

		@Override
		public void onValueRemoved(String key) {
			
		}
		
	}
	
	private class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// SCREEN_OFF and SHUTDOWN set the flag, and SCREEN_ON clears it.
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
				screenOff.set(true);
			}
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SHUTDOWN)) {
				screenOff.set(true);
			}
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
				screenOff.set(false);
			}
		}
	}
}
