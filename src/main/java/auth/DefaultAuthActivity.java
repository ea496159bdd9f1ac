package auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.att.rs.R;
import com.lannotia.views.SupportHome;

import app.enrollment.Enrollment;
import app.support.ConfigCache;

/**
 * The PIN screen: the user enters the PIN of the device's enrollment before a running session
 * shows; the right PIN is remembered for the session and reopens the launcher screen.
 */
public class DefaultAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_auth);
        findViewById(R.id.pin_ok).setOnClickListener(v -> check());
    }

    private void check() {
        Enrollment enrollment = Enrollment.getEnrollment(this);
        String entered = ((EditText) findViewById(R.id.pin_entry)).getText().toString();
        if (enrollment != null && entered.equals(enrollment.getPin())) {
            ConfigCache.setPersistentBoolean(this, "lannotia.pin.authenticated", true);
            Intent home = new Intent(this, SupportHome.class);
            home.putExtra("PIN_VALIDATED", true);
            startActivity(home);
            finish();
        } else {
            ((TextView) findViewById(R.id.pin_error)).setText(R.string.pin_wrong);
        }
    }
}
