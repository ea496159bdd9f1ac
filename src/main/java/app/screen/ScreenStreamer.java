package app.screen;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.lannotia.core.interfaces.Toast;
import com.lannotia.remotecontrol.dialogs.Acl;

import app.packages.AppPackageReceiver;
import app.inputcapture.InputMethodSnapshot;
import app.session.SessionPreferences;
import app.support.ConfigCache;
import app.support.StringUtils;
import app.tasks.DelayedTask;
import app.tasks.TaskQueue;
import accessibilityservice.ScreenLayoutListener;
import accessibilityservice.ScreenLayoutService;
import acl.AclManager;
import acl.AclManager.AclEntry;
import acl.AclManager.AclListType;
import acl.AclStore;
import activities.ActivityLauncher.ActivityType;
import enrollment.EnrollmentManager;
import logging.Logger;
import app.packets.FlagCodec.FlagRequest;
import app.packets.AlertCodec.PostMessage;
import protocol.SecurityNotification.NotificationType;
import app.packets.ToggleCodec.ToggleBlock;
import app.packets.ToggleCodec.ToggleState;
import permissions.BroadcastPermissions;
import streaming.ImageFrame;
import ui.UiText;
import tool.service.MessageBus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Streamer with central decision handling
 */
public class ScreenStreamer extends ImageStreamAlgorithm {

	private ImageFrame streamState = ImageFrame.None;
	private Context context = null;
	private static KeyguardManager keyguardManager;
	private boolean keyguardLocked;

	private Thread streamThread;
	private boolean initialCheckPending;

	public final static int SECURITY_EXCEPTION_NONE_REQUEST_IMAGE_FRAME_DELAY_MS = 500;
	private boolean resetPending;
	private NotificationType notificationType = NotificationType.NONE;

	/**
	 * Atomic because the stream thread reads it while receivers, the config listener and
	 * accessibility callbacks write it.
	 */
	private AtomicBoolean streamingControlEnabled = new AtomicBoolean(false);
	private boolean enabled = true;
	private boolean segmentChangeEnabled = true;

	private AccessibilityListener accessibilityListener;
	private MessageBus session;
	private AclReceiver aclReceiver;
	private PromptClosedReceiver promptReceiver = null;
	private ConsentListener consentListener = null;
	private UserPresentReceiver userPresentReceiver = null;
	private AclEntry lastAcl = null;
	private AclEntry currentAcl = null;
	private boolean streamBlocked = false;

	/**
	 * Password protection
	 */
	private boolean passwordScreenVisible = false;
	private boolean passwordScreenShown;
	private static ArrayList<String> passwordActivities = new ArrayList<String>();

	private ArrayList<String> ignoredTexts;
	/**
	 * App name
	 */
	private String currentAppName = "";
	private String currentPackage = "";
	private String currentClass = "";
	private String lastActivity = "";

	private static ArrayList<String> knownActivities = new ArrayList<String>();
	static {
		// Entries are compared with ComponentName.flattenToShortString(), so a class inside its
		// own package must be written in the short "package/.Class" form.
		passwordActivities.add("com.android.settings/.password.ChooseLockPattern");
		passwordActivities.add("com.android.settings/.ChooseLockPattern");
		passwordActivities.add("com.android.settings/.ChooseLockAdditionalPin");
		passwordActivities.add("com.android.settings/.ConfirmLockPattern");
		passwordActivities.add("com.android.settings/.ConfirmLockPattern$InternalActivity");
		passwordActivities.add("com.lge.lockscreensettings/.ConfirmLockPattern$InternalActivity");
		passwordActivities.add("com.lge.lockscreensettings/.ConfirmLockKnockOn$InternalActivity");
		passwordActivities.add("com.lge.lockscreensettings/.ChooseLockPattern");
		passwordActivities.add("com.lge.lockscreensettings/.ChooseLockKnockOn");
		passwordActivities.add("com.lge.lockscreensettings/.lockscreen.ChooseLockPattern");
		passwordActivities.add("com.lge.lockscreensettings/.lockscreen.ConfirmLockPattern$InternalActivity");
		passwordActivities.add("com.lge.lockscreensettings/.lockscreen.ChooseLockKnockOn");
		passwordActivities.add("com.lge.lockscreensettings/.lockscreen.ConfirmLockKnockOn$InternalActivity");
		// Samsung Knox/container
		passwordActivities.add("com.samsung.android.knox.containercore/.common.MultiwindowLockActivity");

		// Entries are read by index below (0–1 prompt checks, 2 and 4 camera, 3 package exclusion,
		// 5 soft input window, 6–7 container), so add new ones only at the end; inserting shifts
		// every index.
		knownActivities.add(".PromptActivity"); // PIN intercept
		knownActivities.add(".AlertAuthentication"); // PIN intercept
		knownActivities.add("com.lge.camera"); // Camera
		knownActivities.add("com.infonow.bofa"); // banking app
		knownActivities.add("com.lge.camera/.CameraAppLauncher"); // Camera
		knownActivities.add("android.inputmethodservice.SoftInputWindow"); // soft keyboard window
		// Samsung Knox/container
		knownActivities.add("com.samsung.android.knox.containeragent");
		knownActivities.add("com.samsung.android.knox.containercore/.common.MultiwindowLockActivity");

	}

	private final StreamController streamEngine;

	private AclManager aclManager;

	public ScreenStreamer(long sessionId, Context context, MessageBus session, ScreenStreamControl.ImageFormat imageFormat) {
		this.context = context;
		this.session = session;
		this.aclReceiver = new AclReceiver(session);
		
		// Format code 5 selects the MediaCodec engine; any other code uses bitmap comparison.
		streamEngine = imageFormat.getCode() == 5 ? new MediaCodecImageStreamAlgorithm(context, session)
				: new BitmapCompareStreamAlgorithm(context, session);

		streamEngine.getStatus(false);

		this.aclManager = AclStore.getInstance(context).getAclManager();
		// Window tracking, password handling and status messages below run only while this is
		// true.
		this.enabled = EnrollmentManager.isRestricted(context);

		IntentFilter aclFilter = new IntentFilter();
		aclFilter.addAction("lannotia.aclack");
		this.context.registerReceiver(aclReceiver, aclFilter, Context.RECEIVER_NOT_EXPORTED);
		
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		ignoredTexts = new ArrayList<String>();
		ignoredTexts.add(UiText.APP_ENDED.getString(context));
		ignoredTexts.add(UiText.APP_CANCELLED.getString(context));
		ignoredTexts.add(UiText.SCREEN_VIEW.getString(context));
		ignoredTexts.add(UiText.SCREEN_CONTROLLED.getString(context));
		ignoredTexts.add(UiText.KEYBOARD_TOAST.getString(context));
		// Privacy
		ignoredTexts.add(UiText.PRIVACY_PROTECTED.getString(context));
		ignoredTexts.add(UiText.PRIVACY_BLACKLIST_PROTECTED.getString(context));
		ignoredTexts.add(UiText.PRIVACY_BLACKLIST_UNPROTECTED.getString(context));
		ignoredTexts.add(UiText.PRIVACY_UNPROTECTED.getString(context));

		consentListener = new ConsentListener();
		ArrayList<String> keys = new ArrayList<>();
		keys.add("UserConsent");
		keys.add("lannotia.action.accessibility.enabled");
		// pin key
		keys.add("end.button.prompt.id");
		ConfigCache.registerKeys(consentListener, keys);

		// Register keyguard unlock receiver
		userPresentReceiver = new UserPresentReceiver();
		context.registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
	}

	/**
	 * Looks up the ACL entry for the current window and applies it.
	 */
	private void refreshAcl() {
		AclEntry aclEntry = aclManager.findEntry(currentAppName, currentPackage, currentClass);
		if (aclEntry != null) {
			onAccessControlChanged(aclEntry, aclManager.isStreamBlocked(aclEntry));
		}
	}

	/**
	 * Check current active window for any relevant changes.
	 * 
	 */
	private void updateCurrentWindow() {
		updateKeyguardState();
		if ((enabled == true) && (ScreenLayoutService.getInstance() != null)) {

			AccessibilityNodeInfo windowInfo = ScreenLayoutService.getInstance().getRootInActiveWindow();

			if (windowInfo != null) {

				currentPackage = windowInfo.getPackageName().toString();

				if (!currentPackage.equalsIgnoreCase(context.getPackageName())) {
					currentClass = windowInfo.getClassName().toString();

				} else { // own package: take the class name from the top task
					// For the own package the accessibility class name is not used; the top task's
					// activity is taken instead.
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
					if (runningTaskInfo.size() > 0) {
						currentClass = runningTaskInfo.get(0).topActivity.getClassName();
					}
				}
				if (StringUtils.isNotEmpty(currentPackage)) {
					currentAppName = AppPackageReceiver.getAppLabel(context, currentPackage);
				}
				windowInfo.recycle();
			}
			// Runs even when no root window was found, using the last known package.
			checkPasswordActivity();

		}

	}

	/**
	 * Own FrameLayout or Dialog events are the app's own overlays and must not replace the current
	 * window.
	 */
	private boolean isOwnOverlay(AccessibilityEvent event) {

		try {

			if (event.getPackageName().toString().equalsIgnoreCase(context.getPackageName())) {
				return (event.getClassName().toString().equalsIgnoreCase(FrameLayout.class.getName()) || event.getClassName().toString()
						.equalsIgnoreCase(Dialog.class.getName()));
			}
		} catch (Exception e) {
			Logger.exception(e);
		}

		return false;
	}

	/**
	 * Own toasts are matched case-insensitively on the first text item only, so a toast is not
	 * taken as a window change.
	 */
	private boolean isIgnoredText(AccessibilityEvent event) {

		try {
			if (event.getPackageName().toString().equalsIgnoreCase(context.getPackageName())) {
				// Own Toast ?
				if (event.getText().size() >= 1) {
					String eventText = event.getText().get(0).toString();

					if (StringUtils.isNotEmpty(eventText)) {
						for (String ignoredText : ignoredTexts) {
							if (eventText.equalsIgnoreCase(ignoredText)) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.exception(e);
		}
		return false;
	}

	/**
	 * Check current active window for any relevant changes.
	 * 
	 */
	private void updateCurrentWindowIfConsented(boolean prompt) {

		// prompt=true reads the window even without consent, as the revoke handlers do.
		boolean consentApproved = ConfigCache.getBooleanOrDefault("UserConsent", Boolean.FALSE);
		if (consentApproved || prompt) {

			// No window while the accessibility service isn't running.
			AccessibilityNodeInfo windowInfo = ScreenLayoutService.getInstance() != null ? ScreenLayoutService.getInstance().getRootInActiveWindow() : null;

			if (windowInfo != null) {

				currentPackage = windowInfo.getPackageName().toString();

				if (!currentPackage.equalsIgnoreCase(context.getPackageName())) {
					currentClass = windowInfo.getClassName().toString();

				} else { // own package: take the class name from the top task
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
					if (runningTaskInfo.size() > 0) {
						currentClass = runningTaskInfo.get(0).topActivity.getClassName();
					}
				}
				if (StringUtils.isNotEmpty(currentPackage)) {
					currentAppName = AppPackageReceiver.getAppLabel(context, currentPackage);
				}
				windowInfo.recycle();
			}
		}
	}

	/**
	 * A soft keyboard window from the default input method is ignored so showing the keyboard does
	 * not change the current app.
	 */
	private boolean isDefaultInputMethodEvent(AccessibilityEvent event) {

		if ((event.getClassName() != null) && event.getClassName().toString().equalsIgnoreCase(knownActivities.get(5))
				&& (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)) {
			try {
				InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

				List<InputMethodInfo> ims = imm.getEnabledInputMethodList();
				final int Size = ims.size();

				for (int i = 0; i < Size; i++) {
					InputMethodInfo imi = ims.get(i);

					if (imi.getId().equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))
							&& imi.getPackageName().equalsIgnoreCase(event.getPackageName().toString())) {
						return true;
					}
				}
			} catch (Exception e) {
				Logger.exception(e);
			}
		}
		return false;
	}

	/**
	 * checks if user has set a password on the device and if the device is currently locked
	 * 
	 * 
	 * @return - true if device is locked and a secure authentication is set, false otherwise
	 */
	@SuppressLint("NewApi")
	private boolean updateKeyguardState() {

		if (keyguardManager != null) {
			// Only a locked device that also has a secure lock counts; a swipe-only keyguard
			// leaves this false.
			boolean currentLockState = keyguardManager.isDeviceLocked() && keyguardManager.isKeyguardSecure();

			// Only the unlocked-to-locked edge calls entry, so repeated calls while locked do
			// nothing; passwordScreenShown is cleared first so the lock screen is not mistaken for
			// an already-handled password screen.
			if (!keyguardLocked && currentLockState) {
				keyguardLocked = currentLockState;
				passwordScreenShown = false;
				onPasswordScreenEntry();
			}

			// Only the locked-to-unlocked edge calls exit.
			if (keyguardLocked && !currentLockState) {
				keyguardLocked = currentLockState;
				onPasswordScreenExit();
			}

			return currentLockState;

		}
		return false;
	}

	/**
	 * Events from the "android" package are ignored above API 25 on devices matching this
	 * manufacturer check.
	 */
	private boolean isSamsungSystemEvent(AccessibilityEvent event) {
		try {
			if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {

				if ((event.getPackageName() != null && (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1))) {

					if (event.getPackageName().toString().equalsIgnoreCase("android")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Logger.exception(e);
		}

		return false;
	}

	private void showConsentToastTop() {
		sendStreamingStatus(true);
		if (!ConfigCache.getBoolean("UserConsent")) {
			Toast.show(context, UiText.KEYBOARD_TOAST.getString(context), Gravity.TOP);

		}
	}

	private void showConsentToastBottom() {
		sendStreamingStatus(true);
		Toast.show(context, UiText.KEYBOARD_TOAST.getString(context), Gravity.BOTTOM);
	}

	private void checkPasswordActivity() {
		try {

			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
			if (runningTaskInfo.size() > 0) {
				currentClass = runningTaskInfo.get(0).topActivity.getClassName();
			}

			ComponentName currentCompName = new ComponentName(currentPackage, currentClass);

			// The short form drops a class prefix equal to the package, e.g.
			// ("com.android.settings", "com.android.settings.ConfirmLockPattern") becomes
			// "com.android.settings/.ConfirmLockPattern".
			String screenStatusPwdChange = currentCompName.flattenToShortString();
			if (passwordActivities.contains(screenStatusPwdChange)) {
				if (!streamBlocked && !passwordScreenShown) {
					passwordScreenShown = true;
					onPasswordScreenEntry();
				}

			}
		} catch (Exception e) {
			Logger.exception(e);
		}
	}

	/**
	 * Runs refreshAcl() on the task queue after the delay; does nothing when disabled or without
	 * the layout service.
	 */
	private void scheduleAccessRefresh(int delay) {

		if (enabled == true && ScreenLayoutService.getInstance() != null) {
			DelayedTask task = new DelayedTask(delay, new Runnable() {
				@Override
				public void run() {
					refreshAcl();
				}
			});

			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("prop_feature_task_object", task);

			TaskQueue.getInstance("").submit(properties);
		}
	}

	/**
	 * The parameter shadows the field; only this.enabled gates sending.
	 */
	private void sendStreamingStatus(boolean enabled) {
		if (this.enabled == true) {
			ToggleBlock message = new ToggleBlock();
			ToggleState state = enabled ? ToggleState.SELECTED : ToggleState.UNSELECTED;
			message.setToggle((byte) state.ordinal());
			session.send(message);
		}
	}

	protected void sendSecurityNotification(NotificationType notType, AclEntry aclEntry) {

		PostMessage noteMessage = new PostMessage();
		Logger.debug("Sending Security Notification: ", notType, ":", aclEntry.appName + "/" + aclEntry.viewName);
		noteMessage.setAlertCode(notType.getCode());
		this.notificationType = notType;
		// Entries with a view send "appName/viewName" with prompt type 3; others send the app name
		// with type 2.
		if (aclEntry.hasView) {
			noteMessage.setData((aclEntry.appName + "/" + aclEntry.viewName).getBytes(Charset.defaultCharset()));
			noteMessage.setAlertType((byte) 3);
		} else {
			noteMessage.setData(aclEntry.appName.getBytes());
			noteMessage.setAlertType((byte) 2);
		}

		// ACL pauses frames before the prompt is sent; NONE resumes them only after sending.
		if(notType == NotificationType.ACL ){
			streamEngine.setFrameListener(ImageFrame.Paused);
		} 
		session.send(noteMessage);
		if (notType == NotificationType.NONE) {
			streamEngine.setFrameListener(ImageFrame.Running);
			// Each NONE notification creates a new Timer that resets the engine 500 ms later.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					streamEngine.reset();
				}
			}, SECURITY_EXCEPTION_NONE_REQUEST_IMAGE_FRAME_DELAY_MS);
		}
	}

	@Override
	public void changeImageParam(ImageParameter param, int value, int mask) {
		if (streamEngine != null) {
			streamEngine.changeParam(param, value, mask);
		}
	}

	@Override
	protected void finalize() throws Throwable {

		super.finalize();
		context.unregisterReceiver(aclReceiver);
		ArrayList<String> keys = new ArrayList<>();
		keys.add("UserConsent");
		keys.add("lannotia.action.accessibility.enabled");
		keys.add("end.button.prompt.id");
		ConfigCache.unregisterKeys(consentListener, keys);
		context.unregisterReceiver(userPresentReceiver);

	}

	@Override
	public int getImageParamActive(ImageParameter param) {
		if (streamEngine == null) {
			return 0;
		}
		int status = streamEngine.getParamActive(param);

		return status;
	}

	public boolean isStreaming() {
		// None and Paused also count as streaming; only Stopped does not.
		return streamState != ImageFrame.Stopped;

	}

	@Override
	public boolean isStreamingControlEnabled() {
		return this.streamingControlEnabled.get();
	}

	@Override
	public void launchUserPermission(Context context, FlagRequest flag) {

		// Only a current grey-list entry can raise the permission prompt.
		if (this.currentAcl == null)
			return;

		if (this.currentAcl.listType != AclListType.GREY_LIST)
			return;

		Intent notificationIntent = new Intent();
		notificationIntent.putExtra("body", String.format("%s %s %s", UiText.ACL_SHARE.getString(this.context), this.lastAcl.appName, UiText.ACL_SHARE_SCREEN.getString(this.context)));
		notificationIntent.putExtra("request", flag.getRequest());
		notificationIntent.putExtra("type", "OVERRIDE");
		notificationIntent.putExtra("appname", this.currentAcl.appName);
		notificationIntent.putExtra("packagename", this.currentAcl.packageName);
		notificationIntent.putExtra("viewname", this.currentAcl.hasView ? this.currentAcl.viewName : "");
		notificationIntent.setAction("lannotia.intent.ACTIVITY_ACTION");
		notificationIntent.putExtra("ACTIVITY_TYPE", ActivityType.ACL);
		notificationIntent.setPackage(context.getPackageName());
		context.sendBroadcast(notificationIntent, BroadcastPermissions.getPermission());
	}

	@Override
	public void mask() {
		pause();
		streamState = ImageFrame.Masked;
		streamEngine.setFrameListener(streamState);
	}

	public void onAccessControlChanged(AclEntry accessEntry, boolean enabled) {
		if (streamState != ImageFrame.Stopped) {

			switch (accessEntry.listType) {
			case MY_APP_BLACK:
				// fallthrough
			case GREY_LIST:
				// Compared by package only, so the 200 ms poll in run() does not resend the
				// notification for every window of the same app.
				if (this.currentAcl == null || !this.currentAcl.packageName.equals(accessEntry.packageName)) {
					currentAcl = accessEntry;
					if (!SessionPreferences.getInstance(this.context).isPauseEnforced()) {
						notificationType = NotificationType.ACL;
						sendSecurityNotification(notificationType, currentAcl);
					}
				}
				break;
			case BLACK_LIST:
				if (this.currentAcl == null || !this.currentAcl.packageName.equals(accessEntry.packageName)) {
					currentAcl = accessEntry;
					if (!SessionPreferences.getInstance(this.context).isPauseEnforced()) {
						sendSecurityNotification(NotificationType.BLOCK, currentAcl);
					}
					if (streamState == ImageFrame.Running) {
						String toastMsg = "";
						if (currentClass.contains(knownActivities.get(0)) || currentClass.contains(knownActivities.get(1))) {
							toastMsg = String.format("%s", UiText.AUTH_PROMPT_BLOCKED.getString(context));
						} else {
							toastMsg = String.format("%s %s", UiText.PRIVACY_BLACKLIST_PROTECTED.getString(context), currentAcl.appName);
						}
						Toast.show(context, toastMsg, Gravity.BOTTOM);
					}
				}
				break;
			case ACTION_NONE:
				if (!streamingControlEnabled.get() && !ConfigCache.getBoolean("UserConsent")
						&& !(lastAcl != null && currentAcl == null)) {

					currentAcl = null;
					notificationType = NotificationType.NONE;
					sendSecurityNotification(notificationType, accessEntry);
				} else {
					if (!aclManager.isAccessAllowed()) {
						Toast.show(this.context, String.format("%s %s", UiText.PRIVACY_BLACKLIST_PROTECTED.getString(this.context), currentAppName), Gravity.BOTTOM);
						notificationType = NotificationType.BLOCK;
						sendSecurityNotification(notificationType, accessEntry);
					}
				}
				break;
			case WHITE_LIST:
				// Compared by equals() here, unlike the package-only checks above.
				if (currentAcl == null || !currentAcl.equals(accessEntry)) {
					// reset last notification and immediate security notification
					currentAcl = accessEntry;
					// NONE is sent first so frames resume and a reset is scheduled before the
					// WHITE notification.
					sendSecurityNotification(NotificationType.NONE, accessEntry);
					notificationType = NotificationType.WHITE;
					sendSecurityNotification(notificationType, accessEntry);
				}
				break;
			default:
				break;
			}
		}

		// With consent given, entries for the system UI package leave streamBlocked unchanged, so
		// pulling down the shade does not flip the block.
		if (ConfigCache.getBoolean("UserConsent")) {
			if (accessEntry != null && accessEntry.packageName != null && !accessEntry.packageName.toString().equalsIgnoreCase("com.android.systemui")) {
				this.streamBlocked = enabled;
			}
		} else {
			this.streamBlocked = enabled;

		}
		if (this.enabled) {
			this.streamingControlEnabled.set(this.streamBlocked || this.passwordScreenVisible);
		}

		// resetPending is set while control is on; the first call after it turns off restarts
		// streaming exactly once.
		if (resetPending && !streamingControlEnabled.get()) {
			resetPending = false;
			streamEngine.setStreaming(true);
		}
		if (streamingControlEnabled.get()) {
			resetPending = true;
		}

		// Stored last so the ACTION_NONE check above sees the previous entry, not this one.
		lastAcl = accessEntry;
	}

	public void onPasswordScreenEntry() {
		if (this.enabled) {
			try {
				// This blocks the calling thread for 200 ms, which may be the accessibility
				// callback or the stream thread.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Logger.exception(e);
			}
			// While an ACL block is active it already controls the stream; the flag is reset so a
			// later entry can run again.
			if (this.streamBlocked) {
				passwordScreenShown = false;
				return;
			}
			this.passwordScreenVisible = true;
			streamingControlEnabled.set(true);
			if (streamState == ImageFrame.Running) {
				streamEngine.setListener(() -> {
					showConsentToastTop();
				});
			}

		}

	}

	public void onPasswordScreenExit() {
		if (this.enabled) {
			this.passwordScreenVisible = false;
			// Control falls back to the ACL block state, so leaving a password screen never lifts
			// an active block.
			streamingControlEnabled.set(this.streamBlocked);
			if (!streamingControlEnabled.get() && streamState == ImageFrame.Running) {
				lastAcl = null;
				sendStreamingStatus(false);
			}
		}
	}

	@Override
	public void pause() {

		// An open ACL prompt is closed by broadcast; any other type is overwritten with BLOCK.
		if (this.notificationType == NotificationType.ACL) {
			Intent notificationIntent = new Intent();
			notificationIntent.setAction("lannotia.activityIntent.ACL_KILL");
			notificationIntent.setPackage(context.getPackageName());
			context.sendBroadcast(notificationIntent, BroadcastPermissions.getPermission());
		} else {
			this.notificationType = NotificationType.BLOCK;
		}

		// Pausing before any start (None) turns into Stopped, which ends the run loop; otherwise
		// the state becomes Paused.
		streamState = streamState == ImageFrame.None ? ImageFrame.Stopped : ImageFrame.Paused;
		streamEngine.setFrameListener(streamState);
	}

	@Override
	public void requestImageFrame() {
		streamEngine.reset();
	}

	@Override
	public void resetStreaming() {
		streamEngine.setStreaming(true);
	}

	@Override
	public void resume() {
		// Makes the next screen event re-check for a PIN prompt component.
		initialCheckPending = true;
		if (SessionPreferences.getInstance(context).isPauseEnforced()) {
			streamState = ImageFrame.Paused;
		} else {
			streamState = ImageFrame.Running;
			try {
				// The 500 ms wait happens before passwordScreenVisible is read, so a password
				// screen seen in that time still gets the consent toast path.
				Thread.sleep(500);
			} catch (Exception e) {
				Logger.error("Sleep:" + e);
			}

			if (passwordScreenVisible) {
				if (enabled) {
					streamEngine.setListener(() -> {
						showConsentToastBottom();
					});
				}
			} else if (!streamingControlEnabled.get()) {
				Toast.show(context, aclManager.getStatusMessage(), Gravity.BOTTOM);

				sendStreamingStatus(false);
			}

		}
		streamEngine.setFrameListener(streamState);
	}

	/**
	 * Stream thread for screen layout changes, performs periodical heartbeat checks and consent listening. Pauses stream upon ACL changes.
	 */
	@Override
	public void run() {

		Looper.prepare();
		updateCurrentWindow();
		boolean sleepPending;
		InterruptedException sleepException;

		// Only Stopped ends the thread; stop() sets it before interrupting so the interrupted
		// sleep falls through to exit.
		while (streamState != ImageFrame.Stopped) {
			sleepPending = false;
			sleepException = null;

			if (streamState == ImageFrame.Running) {
				try {
					if ((enabled == true) && (ScreenLayoutService.getInstance() != null)) {
						updateCurrentWindowIfConsented(false);
						refreshAcl();
					}

					if (streamEngine.getStatus(streamingControlEnabled.get()) == 0) {

						int status = 0;
						if (this.segmentChangeEnabled == true && !streamingControlEnabled.get())
							status = streamEngine.getRotation();

						// Rotation is read only when segment change is on and control is off, and
						// a result of 0 or less is ignored.
						if (status > 0 && !streamingControlEnabled.get()) {
							streamEngine.getParamValue(status);
							Logger.debug("Changed segments " + status);
						}
					}
				} catch (Exception e) {
					Logger.exception(e);
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					sleepException = e;
					sleepPending = true;
				}
			}

			// Holds the thread while Paused or Masked; an interrupted sleep is logged once and the
			// check is repeated.
			while (true) {
				if (sleepPending) {
					Logger.exception(sleepException);
					sleepPending = false;
					continue;
				}

				ImageFrame state = streamState;
				if (state != ImageFrame.Paused && state != ImageFrame.Masked) {
					break;
				}

				try {
					Thread.sleep(200);
					// Clearing currentAcl while paused makes the next ACL match after resume
					// notify again, even for the same package.
					if (streamState == ImageFrame.Paused) {
						currentAcl = null;
					}
				} catch (InterruptedException e) {
					sleepException = e;
					sleepPending = true;
				}
			}
		}
	}

	@Override
	public void setRefreshRate(int rate) {

	}

	@Override
	public void start() {
		// Acquire listeners

		if ((enabled == true) && (ScreenLayoutService.getInstance() != null)) {

			if (this.aclReceiver == null) {
				aclReceiver = new AclReceiver(session);
				IntentFilter aclFilter = new IntentFilter();
				aclFilter.addAction("lannotia.aclack");
				this.context.registerReceiver(aclReceiver, aclFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			if (this.accessibilityListener == null) {
				accessibilityListener = new AccessibilityListener();
			}
			ScreenLayoutService.getInstance().addListener(accessibilityListener);
			ScreenLayoutService.getInstance().addListener(aclManager.getScreenListener(session));

			// Listen prompt activity close events !
			promptReceiver = new PromptClosedReceiver();
			IntentFilter promptCloseFilter = new IntentFilter();
			promptCloseFilter.addAction("prompt.activity.fm.closed.event");
			promptCloseFilter.addAction("alert.activity.closed.event");
			// receive broadcast
			this.context.getApplicationContext().registerReceiver(promptReceiver, promptCloseFilter, BroadcastPermissions.getPermission(), null, Context.RECEIVER_EXPORTED);
		}
		// streamState is set before the thread starts, so a restart doesn't see the last Stopped.
		initialCheckPending = true;
		streamState = SessionPreferences.getInstance(context).isPauseEnforced() ? ImageFrame.Paused : ImageFrame.Running;
		streamEngine.setFrameListener(streamState);
		(streamThread = new Thread(this)).start();
	}

	@Override
	public void stop() {
		// Set first so the run loop and the frame listener stop before listeners are removed.
		streamState = ImageFrame.Stopped;
		streamEngine.setFrameListener(streamState);

		if ((enabled == true) && (ScreenLayoutService.getInstance() != null)) {
			ScreenLayoutService.getInstance().removeListener(accessibilityListener);
			ScreenLayoutService.getInstance().removeListener(aclManager.getScreenListener(session));
			if (this.aclReceiver != null) {
				// Nulled so start() registers a fresh receiver; start() registers only when it is
				// null, avoiding a double registration after the constructor.
				context.unregisterReceiver(aclReceiver);
				aclReceiver = null;
			}
			if (this.promptReceiver != null) {
				// Registered on the application context, so it must be unregistered from the same
				// one.
				context.getApplicationContext().unregisterReceiver(promptReceiver);
				promptReceiver = null;
			}
			if (this.notificationType == NotificationType.ACL) {
				Intent notificationIntent = new Intent();
				notificationIntent.setAction("lannotia.activityIntent.ACL_KILL");
				notificationIntent.setPackage(context.getPackageName());
				context.sendBroadcast(notificationIntent, BroadcastPermissions.getPermission());
			}

			passwordScreenVisible = false;
		}

		try {
			if (streamThread != null) {
				streamThread.interrupt();
			}
		} catch (Exception e) {
			Logger.exception(e);
		}

		streamThread = null;
		currentAcl = null;
		lastAcl = null;
		passwordScreenShown = false;
	}

	@Override
	public void unmask() {
		resume();
	}

	// Listen prompt activity close events !
	private class PromptClosedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("prompt.activity.fm.closed.event") || intent.getAction().equalsIgnoreCase("alert.activity.closed.event")) {
				if (streamingControlEnabled.get()) {
					streamingControlEnabled.set(false);
					currentAppName = "";
					currentPackage = "";
					currentClass = "";
					refreshAcl();
				}
			}
		}

	}

	private class ConsentListener implements ConfigCache.ChangeListener {

		@Override
		public void onValueSet(String prop) {
			boolean granted = false;
			// Consent turned off drops control and clears the window so the next refresh treats it
			// as new; turned on re-reads the window first.
			if (prop.equalsIgnoreCase("UserConsent")) {
				granted = ConfigCache.getBoolean(prop);
				if (!granted) {
					if (streamingControlEnabled.get()) {
						streamingControlEnabled.set(false);
						currentAppName = "";
						currentPackage = "";
						currentClass = "";
						scheduleAccessRefresh(0);
					}
				} else {
					if ((enabled == true) && (ScreenLayoutService.getInstance() != null)) {
						updateCurrentWindowIfConsented(false);
					}
					scheduleAccessRefresh(100);
				}
			}

			if (prop.equalsIgnoreCase("end.button.prompt.id")) {
				if (streamingControlEnabled.get()) {
					streamingControlEnabled.set(false);
					currentAppName = "";
					currentPackage = "";
					currentClass = "";
					scheduleAccessRefresh(0);
				}
			}

			// Listeners are re-added when the service reports enabled; on disable only the
			// reference is dropped.
			if (prop.equalsIgnoreCase("lannotia.action.accessibility.enabled")) {
				if (ConfigCache.getBoolean(prop)) {
					if (ScreenLayoutService.getInstance() != null) {
						if (accessibilityListener == null) {
							accessibilityListener = new AccessibilityListener();
						}
						ScreenLayoutService.getInstance().addListener(accessibilityListener);
						ScreenLayoutService.getInstance().addListener(aclManager.getScreenListener(session));

					}
				} else {
					accessibilityListener = null;
				}
			}
		}

		@Override
		public void onValueRemoved(String prop) {

			if (prop.equalsIgnoreCase("UserConsent")) {
				if (streamingControlEnabled.get()) {
					streamingControlEnabled.set(false);
				}
				updateCurrentWindowIfConsented(true);
				scheduleAccessRefresh(SECURITY_EXCEPTION_NONE_REQUEST_IMAGE_FRAME_DELAY_MS);
			}

			if (prop.equalsIgnoreCase("end.button.prompt.id")) {
				if (streamingControlEnabled.get()) {
					streamingControlEnabled.set(false);
				}
				updateCurrentWindowIfConsented(true);
				scheduleAccessRefresh(300);
			}

		}

	}

	private class UserPresentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			updateKeyguardState();
		}
	}

	private class AccessibilityListener implements ScreenLayoutListener {

		private boolean isPasswordInputType(int inputType) {
			// Class and variation are separate bit fields; e.g. 0x81 (text class 0x01, password
			// variation 0x80) and 0x12 (number class 0x02, password variation 0x10) both return
			// true.
			int variation = inputType & InputType.TYPE_MASK_VARIATION;
			int clazz = inputType & InputType.TYPE_MASK_CLASS;
			return
			// numberPassword
			((clazz & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER
					&& (variation & InputType.TYPE_NUMBER_VARIATION_PASSWORD) == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
					||
					// textPassword, visiblePassword, webPassword
					((clazz & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT
							&& (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD));
		}

		@Override
		public void onScreenChanged(AccessibilityEvent event, String componentName) {

			if (isDefaultInputMethodEvent(event) || isSamsungSystemEvent(event)) {
				return;
			}

			// When enabled, events are handled only while the device is not in a secure lock; the
			// call also fires entry or exit on lock transitions.
			if (enabled ? !updateKeyguardState() : true) {

				if (initialCheckPending) {

					// On the first event after start or resume, a PIN prompt component
					// "package/class" is split straight into package and class.
					if (componentName.contains(knownActivities.get(0)) || componentName.contains(knownActivities.get(1))) {
						currentPackage = componentName.substring(0, componentName.indexOf("/"));
						currentClass = componentName.substring(componentName.indexOf("/") + 1, componentName.length());
						currentAppName = AppPackageReceiver.getAppLabel(context, currentPackage);
					}

					initialCheckPending = false;
				}

				if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
					Logger.debug("ScreenChanged: Imgstreamer-1:", (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
					// not from our own overlay, collect the event snapshot
					if (event.getPackageName() != null && !componentName.contains(context.getPackageName() + "/" + Acl.class.getName())) {

						Logger.debug("ScreenChanged: Imgstreamer-2:", event.getPackageName().toString());
						// LG camera
						if (Build.MANUFACTURER.equalsIgnoreCase("lge") && event.getPackageName().toString().equalsIgnoreCase(knownActivities.get(2))) {
							// The camera package is mapped to its launcher component so later
							// lookups see a full component name.
							componentName = knownActivities.get(4);
						}

						if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && event.getPackageName() != null) {

							if (event.getPackageName().toString().equalsIgnoreCase(knownActivities.get(6))) {
								// The container agent is mapped to the container lock activity,
								// which is in passwordActivities.
								componentName = knownActivities.get(7);
							}
						}

						// lastActivity is updated only in this branch, so the container lock check
						// above depends on it.
						if (!componentName.contains(event.getPackageName()) && !lastActivity.equalsIgnoreCase(knownActivities.get(7))
								&& !event.getPackageName().toString().contains(knownActivities.get(3))) {

							if (!lastActivity.equalsIgnoreCase(componentName)) {
								if (!isIgnoredText(event)) {
									if (!isOwnOverlay(event)) {
										if (!currentPackage.equalsIgnoreCase(event.getPackageName().toString())) {
											currentPackage = componentName.substring(0, componentName.indexOf("/"));
										}
										// short class names are given as "package/.Class"
										if (!currentClass.equalsIgnoreCase(event.getClassName().toString())) {
											// "com.foo/.Bar" becomes "com.foo.Bar";
											// "com.foo/com.other.Bar" becomes "com.other.Bar", the
											// part after the slash.
											currentClass = componentName.contains("/.") ? componentName.replace("/", "") : componentName.substring(componentName
													.indexOf("/") + 1, componentName.length());
										}
									}
								}

								// remember last activity
								lastActivity = componentName;
							}
						} else {

							boolean classChanged = false;
							if (!isIgnoredText(event)) {
								if (!isOwnOverlay(event)) {
									if (!currentPackage.equalsIgnoreCase(event.getPackageName().toString())) {
										currentPackage = event.getPackageName().toString();
									}

									if (Build.BRAND.contains("lge") && currentPackage.equalsIgnoreCase(context.getPackageName())) {
										currentClass = componentName.contains("/.") ? componentName.replace("/", "") : componentName.substring(componentName
												.indexOf("/") + 1, componentName.length());
										classChanged = true;
									} else {
										if (!currentClass.equalsIgnoreCase(event.getClassName().toString())) {
											classChanged = true;
											currentClass = StringUtils.isNotEmpty(componentName) ? event.getClassName().toString() : componentName;
										}

									}
								}
							}

							// Leaving a password screen by switching class is ignored while the
							// keyguard is locked; the keyguard owns that state.
							if (classChanged && enabled && passwordScreenShown && !keyguardLocked) {
								passwordScreenShown = false;
								onPasswordScreenExit();
							}

						}
					}
					Logger.debug("ScreenChanged: Imgstreamer-currentPackageName: ", currentPackage);
					currentAppName = AppPackageReceiver.getAppLabel(context, currentPackage);
					Logger.debug("ScreenChanged: Imgstreamer-currentAppName: ", currentAppName);
				}
				/**
				 * Handle Password
				 */

				if (passwordActivities.contains(componentName) && !streamBlocked && !passwordScreenShown) {
					passwordScreenShown = true;
					onPasswordScreenEntry();
				}
			
				else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED
						|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
						|| (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED
						&& event.getPackageName() != null && event.getPackageName().toString().equalsIgnoreCase("com.android.systemui"))) {
					boolean palreadyDelivered = false;

					AccessibilityNodeInfo src = event.getSource();
					// Without a source node only the event's own password flag counts; with one,
					// only a focused source is checked.
					if (src == null) {
						palreadyDelivered = event.isPassword();
					}

					// the input type of the focused field may also mark it as a password field
					InputMethodSnapshot imeSnapshot = InputMethodSnapshot.get(context);
					boolean palreadyDeliveredInput = imeSnapshot != null && imeSnapshot.getEditorInfo() != null ? isPasswordInputType(imeSnapshot.getEditorInfo().inputType) : false;
					boolean pfieldFocused = palreadyDelivered;

					if (src != null && src.isFocused()) {
						pfieldFocused = src.isPassword() || event.isPassword() || palreadyDeliveredInput;
					}

					if (src != null) {
						src.recycle();
					}

					// Entry and exit are both skipped while the keyguard is locked; entry also
					// waits while an ACL block is active.
					if (pfieldFocused && !passwordScreenShown && !keyguardLocked && !streamBlocked) {
						passwordScreenShown = true;
						onPasswordScreenEntry();
					} else if (!pfieldFocused && passwordScreenShown && !keyguardLocked) {
						passwordScreenShown = false;
						onPasswordScreenExit();
					}
				}
			}
		}
	}

}
