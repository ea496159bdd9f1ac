package app.session2;

import android.app.Application;
import android.content.Context;

import com.lannotia.remotecontrol.RemoteControl;

import device.DeviceControl;
import tool.service.ToolServiceIntents;

public abstract class BaseApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate and before any content provider is created, so
        // DeviceControl is ready that early.
        super.attachBaseContext(base);
        DeviceControl.initialize(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ToolServiceIntents.registerTool(this,(short)0x8001, RemoteControl.class.getName());
    }
}
