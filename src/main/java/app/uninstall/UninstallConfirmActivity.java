/*
 * Shows a confirmation screen with OK and Cancel buttons whose texts come from UiText. OK starts
 * the system uninstall for this app's own package through ACTION_DELETE, and any failure there is
 * logged. Either button then finishes the activity. The remaining lifecycle methods only log and
 * call up, except that onNewIntent also calls onResume again.
 */
package app.uninstall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.att.rs.R;

import logging.Logger;
import ui.UiText;

public class UninstallConfirmActivity extends Activity implements View.OnClickListener{

    @Override
    public void onClick(View v) {
        Logger.debug("ButtonAccept ",v.getId()," id ",R.id.uninstallOk);
        // The cast holds because only the two buttons have this listener.
        Logger.debug("ButtonAccept ",((Button)v).getText());
        if (v.getId() == R.id.uninstallOk) {
            Logger.debug("UninstallConfirm ButtonAccept");
            try {

                // A "package:" URI with this app's own package name makes the delete request
                // target this app.
                Intent intent = new Intent(Intent.ACTION_DELETE,Uri.parse("package:" + getPackageName()));
                // NEW_TASK starts the uninstall screen in its own task. CLEAR_TOP and
                // CLEAR_WHEN_TASK_RESET keep it from staying on top of the stack when the task is
                // reset.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
                // short pause so the system uninstall screen starts before this one closes
                Thread.sleep(200);
            } catch (Exception e) {
                // Catches failures from starting the activity and the InterruptedException the
                // sleep can throw.
                Logger.logException(e);
            }
        }
        // both buttons close the dialog
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.debug("UninstallConfirm onCreate");
        super.onCreate(savedInstanceState);
        // The layout must contain all four ids used below; a missing one makes findViewById return
        // null and setText throw.
        setContentView(R.layout.uninstall_confirm);
        ((TextView)findViewById(R.id.uninstall_confirm_title)).setText(UiText.PRODUCT_NAME.getText(getApplicationContext()));
        ((TextView)findViewById(R.id.uninstall_confirm_text)).setText(UiText.uninstall_confirm_text.getText(getApplicationContext()));
        ((Button)findViewById(R.id.uninstallOk)).setText(UiText.tablet_ok.getText(getApplicationContext()));
        ((Button)findViewById(R.id.uninstallCancel)).setText(UiText.tablet_cancel.getText(getApplicationContext()));
        // Both buttons share this listener, and onClick tells them apart by id.
        findViewById(R.id.uninstallOk).setOnClickListener(this);
        findViewById(R.id.uninstallCancel).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        Logger.debug("Uninstall Destroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent){
        Logger.debug("Uninstall new intent");
        super.onNewIntent(intent);
        // Calls onResume directly after the new intent, which here only logs and calls up.
        onResume();
    }

    @Override
    public void onPause() {
        Logger.debug(" UninstallConfirm onPause");
        super.onPause();
    }
    @Override
    public void onResume() {
        Logger.debug("UninstallConfirm onResume");
        super.onResume();
    }

}
