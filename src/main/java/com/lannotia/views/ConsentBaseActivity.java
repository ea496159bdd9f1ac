/*
 * Base for consent screens. onCreate reads the launching intent's result receiver, notification
 * type and module id, and for feature requests also the feature and whether it is being enabled;
 * it finishes when no receiver came. Subclasses read these fields after super.onCreate and report
 * the user's choice through sendResult.
 */
package com.lannotia.views;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import auth.UserNotificationType;

import features.FeatureException;
import features.FeatureFlags;

public abstract class ConsentBaseActivity extends Activity {

	protected boolean resultSent = false;
	ResultReceiver resultReceiver;
	UserNotificationType notificationType;
	protected short moduleId;
	FeatureFlags feature;
	boolean featureEnabled;
	/**
	 * Delivers only the first result, because later calls see resultSent and are dropped; a null
	 * bundle is replaced by an empty one.
	 */
	protected void sendResult(int resultCode, Bundle resultData) {
		if(resultReceiver!= null && !resultSent) {
			resultSent = true;
			if(resultData == null) {
				resultData = new Bundle();
			}
			resultReceiver.send(resultCode, resultData);
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultReceiver = getIntent().getParcelableExtra("RESULT_RECEIVER");
		notificationType = UserNotificationType.fromCode(getIntent().getIntExtra("user_notification_type", -1));
		if (getIntent().getExtras() != null) {
			// Defaults to the remote session module
			moduleId = getIntent().getShortExtra("MODULE_ID", (short) -32767);
		}
		if(notificationType != null && notificationType.isFeatureRequest()) {
			try {
				feature = FeatureFlags.fromId(getIntent().getIntExtra("FEATURE_ID", FeatureFlags.XRC.getId()));
				featureEnabled = getIntent().getBooleanExtra("ENABLE_FEATURE", false);
			} catch (FeatureException e) {
				feature = FeatureFlags.XRC;
			}
		}
		if(resultReceiver == null) {
			finish();
		}
	}
	
}
