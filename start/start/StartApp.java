package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lannotia.aplistener.ApListener;
import com.lannotia.remotecontrol.RemoteControl;
import com.lannotia.remotecontrol.overlay.OverlayService;
import com.lannotia.views.SupportHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import accessibilityservice.ScreenLayoutService;
import app.session.SessionPreferences;
import session.SessionLayerEvents;
import stubs.remote.RemoteStubService;

/**
 * Starts the app in its host, Robolectric, as a user would: it opens SupportHome with the link
 * given as -Dlink (none for the plain launcher) and does the system's part when the app starts an
 * activity or a service, or binds one. It prints what the screen shows and the session's state.
 * -Dactions lists what the user does, as "second:command" separated by ";", the commands being
 * "click <view id name>", "type <view id name> <text>", "home" (tap the app's icon), and what the
 * system reports: "front <package>/<class>" (another app's window comes to the front) and
 * "password" (focus moves to a password field). It runs for -Dseconds (default 120). Before the app
 * starts it writes what a managed deployment provisions (-Dmode, -Dacl), and it connects the
 * accessibility service as the system does once the user has enabled it.
 * -Dinput names a file whose lines, as they are appended, are commands run at once. It also prints
 * the layers that the app draws over the screen whenever they change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;
    private String shown = "";
    private OverlayService overlay;
    private ScreenLayoutService layout;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private final Map<Activity, Request> requests = new HashMap<>();

    /** Who started an activity for a result, and with which request code. */
    private record Request(Activity asker, int code) {
    }
    private String overlaid = "";

    @Test
    public void run() throws Exception {
        for (Class<? extends Service> bound : new Class[] {RemoteControl.class, OverlayService.class}) {
            Service service = Robolectric.buildService(bound).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, bound),
                    new ComponentName(app, bound), service.onBind(new Intent(app, bound)));
            if (service instanceof OverlayService) {
                overlay = (OverlayService) service;
            }
        }
        installRemoteStub(app);
        provision();
        layout = connectScreenLayoutService();
        String link = System.getProperty("link", "");
        open(link.isEmpty() ? new Intent(app, SupportHome.class)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SupportHome.class));

        // -Dinput names a file whose new lines are run at once: what the user does after reading
        // something that the run prints, such as the PIN that the enrollment stand-in hands out.
        String inputName = System.getProperty("input");
        if (inputName != null) {
            new FileOutputStream(inputName, true).close();
        }
        BufferedReader input = inputName == null ? null : new BufferedReader(new FileReader(inputName));
        long start = System.currentTimeMillis();
        List<String> actions = new ArrayList<>(Arrays.asList(System.getProperty("actions", "").split(";")));
        long end = System.currentTimeMillis() + Long.getLong("seconds", 120) * 1000;
        int state = -1;
        while (System.currentTimeMillis() < end) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // Robolectric reports an unbind as a disconnect with no component; Android doesn't.
                System.out.println("[host] " + e);
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent() != null && ApListener.class.getName().equals(started.getComponent().getClassName())) {
                    try {
                        Robolectric.buildService(ApListener.class, started).create().startCommand(0, 1);
                    } catch (RuntimeException e) {
                        System.out.println("[host] " + e);
                    }
                }
            }
            // An activity started for a result gives it back to the one that asked once it finishes.
            Map<Intent, Request> forResult = new IdentityHashMap<>();
            ShadowActivity.IntentForResult asked;
            while (screen != null && (asked = shadowOf(screen).getNextStartedActivityForResult()) != null) {
                forResult.put(asked.intent, new Request(screen, asked.requestCode));
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                Activity opened = open(started);
                if (opened != null && forResult.containsKey(started)) {
                    requests.put(opened, forResult.get(started));
                }
            }
            closeFinished();
            for (String action : new ArrayList<>(actions)) {
                String[] timed = action.split(":", 2);
                if (timed.length == 2 && System.currentTimeMillis() - start >= Long.parseLong(timed[0].trim()) * 1000) {
                    actions.remove(action);
                    System.out.println("[user] " + timed[1].trim());
                    run(timed[1].trim());
                }
            }
            for (String line; input != null && (line = input.readLine()) != null; ) {
                System.out.println("[user] " + line.trim());
                run(line.trim());
            }
            int now = SessionPreferences.getInstance(app).getApSessionState();
            if (now != state) {
                state = now;
                System.out.println("[session] " + SessionLayerEvents.values()[now]);
            }
            print();
            printOverlay();
            Thread.sleep(100);
        }
    }

    /**
     * What a managed deployment provisions before the app starts: -Dmode, the enrollment mode
     * (5 or 7 are managed), and -Dacl, the access-control list as AclStore reads it.
     */
    private void provision() {
        if (!System.getProperty("mode", "").isEmpty()) {
            app.getSharedPreferences("SESSION_PREF", 0).edit()
                    .putInt("device.hub.enrollment.mode", Integer.getInteger("mode")).commit();
        }
        if (!System.getProperty("acl", "").isEmpty()) {
            app.getSharedPreferences("acl", 0).edit().putString("acl.entries", System.getProperty("acl")).commit();
        }
    }

    /** The user has enabled the accessibility service, so the system creates and connects it. */
    public static ScreenLayoutService connectScreenLayoutService() throws ReflectiveOperationException {
        ScreenLayoutService layout = Robolectric.buildService(ScreenLayoutService.class).create().get();
        Method connected = ScreenLayoutService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(layout);
        return layout;
    }

    /**
     * What the system reports when another app's window comes to the front: the accessibility
     * event, the root of the active window and the running task.
     */
    public static void front(Application app, ScreenLayoutService layout, String component) {
        ComponentName name = ComponentName.unflattenFromString(component);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(name.getPackageName());
        root.setClassName(name.getClassName());
        shadowOf(layout).setRootInActiveWindow(root);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = name;
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        report(app, layout, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, name.getClassName(), false);
    }

    /** An accessibility event from the app in front, as the system sends it to the enabled service. */
    public static void report(Application app, ScreenLayoutService layout, int type, String className, boolean password) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        AccessibilityNodeInfo root = layout.getRootInActiveWindow();
        event.setPackageName(root == null ? app.getPackageName() : root.getPackageName());
        event.setClassName(className);
        event.setPassword(password);
        layout.onAccessibilityEvent(event);
    }

    /** The device's remote stub, another app on the device: the stand-in, installed and bindable. */
    public static void installRemoteStub(Application app) {
        PackageInfo stub = new PackageInfo();
        stub.packageName = "com.att.stub";
        stub.versionName = "3.0";
        ServiceInfo service = new ServiceInfo();
        service.name = "com.lannotia.stubrc.RemoteControlService";
        service.packageName = stub.packageName;
        stub.services = new ServiceInfo[] {service};
        stub.requestedPermissions = new String[] {"android.permission.READ_FRAME_BUFFER", "android.permission.INJECT_EVENTS"};
        stub.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(stub);
        Intent bind = new Intent().setComponent(new ComponentName(stub.packageName, service.name));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(RemoteStubService.class).create().get().onBind(bind));
    }

    private void run(String command) {
        if (command.equals("home")) {
            open(new Intent(app, SupportHome.class));
        } else if (command.startsWith("front ")) {
            front(app, layout, command.substring(6).trim());
        } else if (command.equals("password")) {
            // Focus moves to a password field of the app in front.
            report(app, layout, AccessibilityEvent.TYPE_VIEW_FOCUSED, EditText.class.getName(), true);
        } else if ((command.startsWith("click ") || command.startsWith("type ")) && screen != null) {
            // click <view id>, or type <view id> <text>: the text that the user types into that field.
            String[] words = command.split("\\s+", 3);
            int id = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
            View view = id == 0 ? null : screen.findViewById(id);
            if (view == null) {
                System.out.println("[start] no view " + words[1]);
            } else if (words[0].equals("click")) {
                view.performClick();
            } else {
                ((TextView) view).setText(words.length > 2 ? words[2] : "");
            }
        }
    }

    /**
     * An activity that finishes is destroyed, its result goes to the one that asked, and the one
     * below shows again. A process that kills itself takes its activities with it, with no more
     * callbacks: here those that the manifest runs in a process of their own.
     */
    private void closeFinished() throws PackageManager.NameNotFoundException {
        boolean killed = ShadowProcess.wasKilled(Process.myPid());
        ShadowProcess.clearKilledProcesses();
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            Activity activity = controller.get();
            if (activity.isFinishing() || killed && !app.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
                    .processName.equals(app.getApplicationInfo().processName)) {
                running.remove(controller);
                if (activity.isFinishing()) {
                    controller.pause().stop().destroy();
                }
                Request request = requests.remove(activity);
                if (request != null && !request.asker().isDestroyed()) {
                    shadowOf(request.asker()).callOnActivityResult(request.code(),
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (activity == screen) {
                    screen = running.isEmpty() ? null : running.get(running.size() - 1).get();
                    System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
                }
            }
        }
    }

    /** Opens the activity the intent resolves to, as the system would; null when the app has none. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("[start] nothing answers " + intent);
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        if (!component.getPackageName().equals(app.getPackageName())) {
            System.out.println("[start] outside the app: " + intent);
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            running.add(controller);
            screen = controller.get();
            System.out.println("[screen] " + type.getSimpleName());
            return screen;
        } catch (ClassNotFoundException e) {
            System.out.println("[start] no class " + component.getClassName());
            return null;
        }
    }

    private void print() {
        if (screen == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        describe(screen.getWindow().getDecorView(), text);
        if (!text.toString().equals(shown)) {
            shown = text.toString();
            System.out.println("[shows] " + shown);
        }
    }

    /**
     * The windows that the app adds over the screen, OverlayService's layers: each one's id, whether
     * its window is shown, how many pixels are painted and the commonest colours among them.
     */
    @SuppressWarnings("unchecked")
    private void printOverlay() throws ReflectiveOperationException {
        Field field = OverlayService.class.getDeclaredField("layers");
        field.setAccessible(true);
        SparseArray<OverlayService.Layer> layers = (SparseArray<OverlayService.Layer>) field.get(overlay);
        StringBuilder text = new StringBuilder();
        synchronized (layers) {
            for (int i = 0; i < layers.size(); i++) {
                Bitmap bitmap = layers.valueAt(i).getBitmap();
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                Map<Integer, Integer> colours = new HashMap<>();
                for (int pixel : pixels) {
                    if (pixel != 0) {
                        colours.merge(pixel, 1, Integer::sum);
                    }
                }
                text.append(String.format("layer %d (%s): %d px", layers.keyAt(i),
                        layers.valueAt(i).isAttachedToWindow() ? "shown" : "not shown",
                        colours.values().stream().mapToInt(Integer::intValue).sum()));
                colours.entrySet().stream().sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed()).limit(3)
                        .forEach(colour -> text.append(String.format(" #%08x x%d", colour.getKey(), colour.getValue())));
                text.append("; ");
            }
        }
        if (!text.toString().equals(overlaid)) {
            overlaid = text.toString();
            System.out.println("[overlay] " + (overlaid.isEmpty() ? "none" : overlaid));
        }
    }

    private void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            text.append(app.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                text.append('"').append(((TextView) view).getText()).append('"');
            }
            text.append(' ');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append('"').append(((TextView) view).getText()).append("\" ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }
}
