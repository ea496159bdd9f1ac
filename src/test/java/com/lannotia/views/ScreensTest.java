/*
 * Drives the app's screens under Robolectric as a user would: each test builds an activity from
 * the intent the system would deliver, clicks its views and checks the text, visibility or next
 * started activity that results. Robolectric records started activities rather than opening them.
 * Tests that cross screens therefore build the next activity from the recorded intent, and where a
 * result is expected they hand it back through onActivityResult themselves. Tests that depend on
 * session preferences clear that shared instance first, so an earlier test's state does not leak
 * in.
 */
package com.lannotia.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.att.rs.R;
import com.lannotia.aplistener.dialogs.End;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.enrollment.Enrollment;
import app.reconnect.ReconnectActivity;
import app.session.SessionPreferences;
import app.session2.App;
import app.uninstall.UninstallConfirmActivity;
import auth.DefaultAuthActivity;
import core.DeviceManager;
import device.DeviceControl;
import tool.service.ToolServiceIntents;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsAndLauncherShowsTheProductName() {
        // Robolectric creates the application from the manifest's application class, so App's
        // setup has already run before any screen is built.
        assertTrue(app instanceof App);
        assertTrue(ToolServiceIntents.getSupportedToolIds().contains((short) 0x8001));

        SupportHome home = Robolectric.buildActivity(SupportHome.class).setup().get();

        assertEquals("Remote Support", ((TextView) home.findViewById(R.id.product_name)).getText().toString());
        // The launch intent carries no link, so the enrollment failure panel stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.enrollfailRV).getVisibility());
    }

    @Test
    public void firstStartAcceptsThePolicyThenAnUnknownLinkFailsAndCloseUninstalls() throws Exception {
        SessionPreferences.clearInstance();
        // Nothing in this test listens on loopback port 1, so enrolling from this link with code
        // 4242 can only fail.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/4242"));
        SupportHome home = Robolectric.buildActivity(SupportHome.class, link).setup().get();

        // After cleared preferences, the first start asks for the privacy policy, for a result,
        // before anything else.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PrivacyPolicyActivity.class.getName(), asked.intent.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, asked.intent).setup().get();
        policy.findViewById(R.id.privacy_accept).performClick();
        // Robolectric does not route a finished activity's result back, so the test passes the
        // policy screen's result code to SupportHome by hand.
        shadowOf(home).callOnActivityResult(asked.requestCode, shadowOf(policy).getResultCode(), null);

        // Enrollment fails asynchronously, so the test idles the main looper every 20 ms for up to
        // 10 seconds until the failure panel shows.
        long end = System.currentTimeMillis() + 10000;
        while (home.findViewById(R.id.enrollfailRV).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.enrollfailRV).getVisibility());
        home.findViewById(R.id.enroll_close).performClick();
        // Closing the failure panel asks for an uninstall, which is recorded on the application as
        // an ACTION_DELETE activity start.
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void inSessionScreenOpensByItsActionAndEndAsksFirst() {
        SessionPreferences.clearInstance();
        // The screen is reached by its action alone; setPackage limits resolution to this app, and
        // the next assert checks that the manifest declares a matching activity.
        Intent inSession = new Intent("com.vmware.remotehelp.insession").setPackage(app.getPackageName());
        assertNotNull(app.getPackageManager().resolveActivity(inSession, 0));
        InSessionActivity screen = Robolectric.buildActivity(InSessionActivity.class, inSession).setup().get();
        assertEquals("IDLE", ((TextView) screen.findViewById(R.id.session_state)).getText().toString());

        screen.findViewById(R.id.end_session).performClick();
        // Ending a session does not end it at once; it opens the End confirmation dialog first.
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(End.class.getName(), shown.getComponent().getClassName());

        End end = Robolectric.buildActivity(End.class, shown).setup().get();
        assertEquals(app.getString(R.string.disconnect_session_text), ((TextView) end.findViewById(R.id.dialog_text)).getText().toString());
        end.findViewById(R.id.buttonNo).performClick();
        assertTrue(end.isFinishing());
    }

    @Test
    public void reconnectAndUninstallScreensOpen() {
        Intent reconnect = new Intent(app, ReconnectActivity.class).putExtra("confirm", false).putExtra("reboot", false);
        Activity screen = Robolectric.buildActivity(ReconnectActivity.class, reconnect).setup().get();
        // The title view shows the string resource in upper case, so the expected value is
        // upper-cased too.
        assertEquals(app.getString(R.string.ui_re_connect_title).toUpperCase(),
                ((TextView) screen.findViewById(R.id.textReconnectionTitle)).getText().toString());

        Activity uninstall = Robolectric.buildActivity(UninstallConfirmActivity.class).setup().get();
        assertEquals("OK", ((TextView) uninstall.findViewById(R.id.uninstallOk)).getText().toString());
    }

    @Test
    public void privacyPolicyAcceptIsRecorded() {
        Intent intent = new Intent(app, PrivacyPolicyActivity.class).putExtra("for_acceptance", true);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();

        policy.findViewById(R.id.privacy_accept).performClick();

        assertTrue(DeviceControl.isPrivacyAccepted());
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
    }

    @Test
    public void pinScreenOpensForTheLaunchIntentAndTakesTheEnrollmentPin() {
        // Stores an enrollment with a known PIN so that DeviceManager's launch intent points at
        // the PIN screen.
        Enrollment enrollment = new Enrollment("http://127.0.0.1:9", "", "");
        enrollment.setPin("123456");
        enrollment.setEnrollId("abc");
        enrollment.update(app);
        Intent launch = DeviceManager.getInstance(app).getLaunchIntent();
        assertEquals(DefaultAuthActivity.class.getName(), launch.getComponent().getClassName());

        DefaultAuthActivity pin = Robolectric.buildActivity(DefaultAuthActivity.class, launch).setup().get();
        ((EditText) pin.findViewById(R.id.pin_entry)).setText("123456");
        pin.findViewById(R.id.pin_ok).performClick();

        assertTrue(pin.isFinishing());
        // Closes the enrollment database so the next test opens a fresh one.
        Enrollment.closeDatabase();
    }
}
