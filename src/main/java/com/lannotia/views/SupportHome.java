/*
 * Launcher screen that routes the app by the stored session handle and tool state, then holds
 * support enrollment behind privacy acceptance. onCreate either hands off to the in-session view,
 * applies pending user-input codes and exits, or shows a spinner while it waits; it then registers
 * ToolStateListener and resolves the deep link once the policy is accepted. When no session is
 * active, the deep-link callback removes an existing enrollment and enrolls from the link's URI on
 * the task queue, then waits for session state before offering uninstall. sessionActive and
 * pendingTaskId carry onCreate's decisions to the listener's later reactions.
 */
package com.lannotia.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import callbacks.ResultCallback;

import com.att.rs.R;

import device.DeviceControl;
import core.DeviceManager;

import deeplink.DeepLinkData;
import deeplink.DeepLinkResolver;

import enrollment.EnrollmentManager;

import enrollstatus.EnrollmentStatus;

import logging.Logger;

import app.session.SessionPreferences;

import session.SessionLayerEvents;

import startup.AppInitializer;

import app.support.ConfigCache;
import app.support.StringUtils;

import app.tasks.CancellableTask;
import app.tasks.DelayedTask;
import app.tasks.TaskQueue;

import app.session2.SessionStarter;
import app.session2.StateWaitTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SupportHome extends Activity {

	private SessionStarter sessionStore;
	private boolean hasUserInput;
	/**
	 * Set in onCreate when a session is open, suspended or in setup but no ToolState: key is
	 * cached. While it is true the listener acts on tool state changes and the deep-link callback
	 * skips enrollment.
	 */
	private AtomicBoolean sessionActive = new AtomicBoolean(false);
	private Uri supportUri = null;
	/**
	 * Id of the one-minute timeout task from the idle branch, with -1 meaning none is pending; the
	 * ToolConnect: handler cancels the task and resets this id.
	 */
	private int pendingTaskId = -1;
	private ToolStateListener toolStateListener; 
	private AtomicInteger inSessionViewId = new AtomicInteger(-1);
	private ArrayList<Integer> userInputCodes = new ArrayList<Integer>();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 100 is the privacy-policy acceptance screen, started from onCreate or from here.
		if(requestCode == 100) {
			if(resultCode == RESULT_OK) {
				DeepLinkResolver.getInstance().resolve(getIntent()).subscribe(deepLinkCallback);
			}
			// Runs whatever the result code was. While the policy is still not accepted the screen
			// is reopened with the same request code, so this method is reached again.
			if(!DeviceControl.isPrivacyAccepted()) {
				Intent intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
				intent.putExtra("for_acceptance", true);
				startActivityForResult(intent, 100);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_home);
		AppInitializer.init(getApplicationContext());
		// SvcReqUserConsentActivity reads this persistent flag before it dismisses itself on pause
		// or stop.
		ConfigCache.setPersistentBoolean(getApplicationContext(), "CARRIER_SUPPORT", true);
		sessionStore = new SessionStarter(getApplicationContext());
		String pref = SessionPreferences.getInstance(getApplicationContext()).getSessionHandle();
		// An empty handle or NO_HANDLE skips all session routing and leaves only the listener and
		// privacy steps below.
		if(StringUtils.isNotEmpty(pref)) {
			if(!pref.equalsIgnoreCase(SessionPreferences.NO_HANDLE)) {
				int toolState = sessionStore.getToolState();
				if(toolState == SessionLayerEvents.OPEN.ordinal() || toolState == SessionLayerEvents.SUSPEND.ordinal() || toolState == SessionLayerEvents.SETUP.ordinal()) {
					// With a cached ToolState: key the screen does not wait. A UserInput extra is
					// applied and the screen finishes; otherwise the in-session view opens with
					// any in.session.view id passed on.
					if(ConfigCache.hasKeyPrefix("ToolState:")) {
						if(getIntent().hasExtra("UserInput")) {
							hasUserInput = true;
							userInputCodes = getIntent().getIntegerArrayListExtra("UserInput");
							applyUserInputAndFinish();
						} else {
							launchInSessionView(getIntent().getIntExtra("in.session.view", -1));
						}
					} else {
						// No tool state is cached yet, so the session is marked active and
						// ToolStateListener opens the in-session view once the state reaches OPEN
						// or SUSPEND.
						sessionActive.set(true);
						// The device manager's launch intent is brought to front and this screen
						// finishes only when PIN_VALIDATED is absent, the AP session is OPEN and
						// no PIN authentication is persisted. A null launch intent leaves the
						// screen in place.
						if(!getIntent().hasExtra("PIN_VALIDATED") && SessionPreferences.getInstance(getApplicationContext()).getApSessionState() == SessionLayerEvents.OPEN.ordinal() && !ConfigCache.getPersistentBoolean(getApplicationContext(), "lannotia.pin.authenticated", false)) {
							Intent intent = DeviceManager.getInstance(getApplicationContext()).getLaunchIntent();
							if(intent != null) {
								intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								startActivity(intent);
								finish();
							}
						}
						showEnrollProgress();
					}
				} else if(toolState == SessionLayerEvents.CLEANUP.ordinal()) {
					showEnrollProgress();
				} else if(toolState == SessionLayerEvents.IDLE.ordinal()) {
					showEnrollProgress();
					// When a session is started, a task waits 60000 ms before giving up; otherwise
					// the spinner is hidden at once.
					if(sessionStore.startSessionIfNeeded()) {
						HashMap<String, Object> taskInfo = new HashMap<>();
						// If no tool connects within a minute, stop waiting and record that no handle arrived
						taskInfo.put("prop_feature_task_object", new DelayedTask(60000L, new Runnable() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideEnrollProgress();
									}
								});
								// Storing NO_HANDLE makes the next onCreate skip session routing.
								SessionPreferences.getInstance(getApplicationContext()).setSessionHandle(SessionPreferences.NO_HANDLE);
							}
						}));
						// The id is kept so a ToolConnect: key can cancel the timeout before it
						// fires.
						pendingTaskId = TaskQueue.getInstance("").submit(taskInfo);
					} else {
						hideEnrollProgress();
					}
				}
			}
		}
		
		// Registered on every create, even after a finish() call above, because finish does not
		// end onCreate; onDestroy unregisters it.
		toolStateListener = new ToolStateListener();
		ArrayList<String> keysList = new ArrayList<>();
		keysList.add("lannotia.pin.authenticated");
		keysList.add("ToolConnect:");
		keysList.add("ToolState:");
		ConfigCache.registerKeys(toolStateListener, keysList);
		// The support link is resolved once the privacy policy is accepted (onActivityResult, request 100).
		if(DeviceControl.isPrivacyAccepted()) {
			DeepLinkResolver.getInstance().resolve(getIntent()).subscribe(this.deepLinkCallback);
		} else {
			Intent intent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
			intent.putExtra("for_acceptance", true);
			startActivityForResult(intent, 100);
		}
	}
	
	/**
	 * Handles the resolved deep link; a null response, a null URI or an active session stops here.
	 */
	ResultCallback<DeepLinkData> deepLinkCallback = new ResultCallback<DeepLinkData>() {
		@Override
		public void onResult(DeepLinkData resp) {
			if(resp != null) {
				supportUri = resp.getUri();
				try {
					if(supportUri != null) { 
						if(!sessionActive.get()) {
							// An already enrolled device has its current enrollment removed on the
							// task queue. The id is captured now, before checkEnrollment submits
							// the new enrollment.
							EnrollmentStatus status = EnrollmentManager.getInstance(getApplicationContext()).getEnrollmentStatus();
							if(status != null && status.state == EnrollmentStatus.State.Enrolled) {
								final String enrollmentId = EnrollmentManager.getInstance(getApplicationContext()).getCurrentEnrollment().getEnrollId();
								TaskQueue.getInstance("").submitTask(new CancellableTask() {
									@Override
									public void run() {
										EnrollmentManager.getInstance(getApplicationContext()).unenrollIfMatch(enrollmentId);
									}
									@Override
									public void cancel() {
									}
								});
							}
							checkEnrollment(supportUri);
						}
					}
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ConfigCache.unregisterKeys(toolStateListener, null);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Typeface typeface = null;
		// Resources.getFont exists only from API 26 (O), so older devices load the font through
		// ResourcesCompat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			typeface = ResourcesCompat.getFont(this, R.font.metropolis_semibold);
		} else {
			typeface = getResources().getFont(R.font.metropolis_semibold);
		}
		TextView textView = findViewById(R.id.product_name);
		textView.setTypeface(typeface);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Each known code sets one relaunch flag; for example [20000, 60000] sets
	 * RELAUNCH_AUTH_CONSENTS and RELAUNCH_MEDIA_CAST_CONSENTS. Codes 20000 and 30000 share a flag,
	 * and unknown codes are ignored. REQUEST_USER_INTERVENTION becomes -1 only for a non-empty
	 * list, while the screen finishes either way.
	 */
	private void applyUserInputAndFinish() {
		if (userInputCodes != null && userInputCodes.size() > 0) {
			Boolean bool = Boolean.TRUE;
			for (Integer code : userInputCodes) {
				switch (code) {
				case 40000:
					ConfigCache.setBoolean("RELAUNCH_FM_PERMS", bool);
					break;
				case 20000:
				case 30000:
					ConfigCache.setBoolean("RELAUNCH_AUTH_CONSENTS", bool);
					break;
				case 60000:
					ConfigCache.setBoolean("RELAUNCH_MEDIA_CAST_CONSENTS", bool);
					break;
				case 70000:
					ConfigCache.setBoolean("RELAUNCH_PERMISSION_LIST_CONSENT", bool);
					break;
				}
			}
			ConfigCache.setInteger("REQUEST_USER_INTERVENTION", Integer.valueOf(-1));
		}
		finish();
		// Zero transition resources close the screen without animation.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Shows the spinner, then enrolls from the URI on the task queue. NotEnrolled swaps the
	 * spinner for the failure view; Enrolled disables the device manager and waits on session
	 * state; any other state leaves the spinner running.
	 */
	private void checkEnrollment(Uri uri) {
		if(uri != null) { 
			showEnrollProgress();
			TaskQueue.getInstance("").submitTask(new CancellableTask() {
				@Override
				public void run() {
					Logger.trace(hashCode(), "start");
					EnrollmentStatus status = EnrollmentManager.getInstance(getApplicationContext()).enrollFromUrl(uri.toString());
					switch(status.state) {
					case NotEnrolled:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((ImageView)findViewById(R.id.progress_enroll)).clearAnimation();
								((ImageView)findViewById(R.id.progress_enroll)).setVisibility(View.INVISIBLE);
								findViewById(R.id.enrollfailRV).setVisibility(View.VISIBLE);
							}
						});
						break;
					case Enrolled:
						DeviceManager.getInstance(getApplicationContext()).setEnabled(getApplicationContext(), false);
						(new StateWaitTask(getApplicationContext(), new StateWaitTask.StateListener() {
							// Set once progress reports OPEN. If the wait reaches its state
							// without an OPEN report, uninstall is triggered; otherwise the screen
							// stays.
							private boolean opened = false;
							@Override
							public void onStateReached(SessionLayerEvents state) {
								((ImageView)findViewById(R.id.progress_enroll)).clearAnimation();
								((ImageView)findViewById(R.id.progress_enroll)).setImageResource(R.drawable.ic_tickmark);
								if(!opened) {
									Logger.info("Launcher Activity, triggering uninstall");
									onUninstallClick(null);
								}
							}

							@Override
							public void onStateProgress(SessionLayerEvents state) {
								// SETUP shows the tick before the wait ends.
								if(state == SessionLayerEvents.SETUP) {
									((ImageView)findViewById(R.id.progress_enroll)).clearAnimation();
									((ImageView)findViewById(R.id.progress_enroll)).setImageResource(R.drawable.ic_tickmark);
								}
								if(state == SessionLayerEvents.OPEN) {
									opened = true;
								}
							}
						})).execute(300, null);
						break;
					default:
						// ignore
					}
					Logger.trace(hashCode(), "end");
				}

				@Override
				public void cancel() {
				}
			});
		}
	}

	/**
	 * Also called with a null view from the enrollment flow. When uninstall is supported it asks
	 * the system to delete this package, and the screen finishes in both cases.
	 */
	public void onUninstallClick(View view) {
		SessionPreferences preferences = SessionPreferences.getInstance(getApplicationContext());
		if(preferences.isUninstallSupported()) {
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Spins the image one full turn per second around its center until cleared. It is posted with
	 * runOnUiThread, so it can be called from any thread.
	 */
	private void showEnrollProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setDuration(1000);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setInterpolator(new LinearInterpolator());
				ImageView progressImage = (ImageView)findViewById(R.id.progress_enroll);
				progressImage.setVisibility(View.VISIBLE);
				progressImage.startAnimation(rotateAnimation);
			}
		});
	}

	/**
	 * GONE, unlike the INVISIBLE used for enrollment failure, also frees the spinner's layout
	 * space.
	 */
	private void hideEnrollProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView progressImage = (ImageView)findViewById(R.id.progress_enroll);
				progressImage.clearAnimation();
				progressImage.setVisibility(View.GONE);
			}
		});
	}
	/**
	 * Opens the in-session screen in a fresh task and finishes this one. A viewId of -1 or less
	 * sends no extra; for example, 2 is passed on as in.session.view = 2.
	 */
	private void launchInSessionView(int viewId) {
		Intent intent = new Intent();
		intent.setAction("com.vmware.remotehelp.insession");
		intent.setPackage(getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if(viewId > -1) {
			intent.putExtra("in.session.view", viewId);
		}
		startActivity(intent);
		finish();
	}
	
	/**
	 * Reacts to the keys registered in onCreate and ignores removals.
	 */
	private class ToolStateListener implements ConfigCache.ChangeListener {
		@Override
		public void onValueRemoved(String key) {
		}

		@Override
		public void onValueSet(String key) {
			// Tool state counts only after onCreate marked the session active, and a missing value
			// reads as IDLE. OPEN or SUSPEND hands off to the in-session view, while CLEANUP only
			// hides the spinner.
			if((key.startsWith("ToolState:")) && SupportHome.this.sessionActive.get()) {
				SessionLayerEvents state = (SessionLayerEvents) ConfigCache.getEnumOrDefault(key, SessionLayerEvents.IDLE);
				if(state == SessionLayerEvents.OPEN || state == SessionLayerEvents.SUSPEND) {
					SupportHome.this.hideEnrollProgress();
					launchInSessionView(-1);
				}
				if(state == SessionLayerEvents.CLEANUP ) {
					SupportHome.this.hideEnrollProgress();
				}
			}
			// Any change to the PIN-authentication key closes the screen, whatever its new value.
			if(key.equalsIgnoreCase("lannotia.pin.authenticated")) {
				finish();
			}
			// A tool connecting while the idle timeout is pending cancels it and opens the
			// in-session view. Resetting the id keeps a later connect from doing this again.
			if(key.startsWith("ToolConnect:") && pendingTaskId > -1) {
				TaskQueue.getInstance("").cancel(pendingTaskId);
				pendingTaskId = -1;
				launchInSessionView(-1);
			}
		}
	}
	
}
