package activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannotia.remotecontrol.dialogs.Acl;

/**
 * Opens the screen a broadcast "lannotia.intent.ACTIVITY_ACTION" asks for, with the broadcast's
 * extras, so that parts running in the background can ask the user.
 */
public class ActivityLauncher extends BroadcastReceiver {

    public enum ActivityType {
        ACL
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getSerializableExtra("ACTIVITY_TYPE") == ActivityType.ACL) {
            Intent prompt = new Intent(context, Acl.class);
            prompt.putExtras(intent);
            prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(prompt);
        }
    }
}
