package activitydump;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/** The app's task on top, as the activity manager reports it. */
public final class TaskInfo {

    private final String className;

    private TaskInfo(String className) {
        this.className = className;
    }

    /** The top task of this app, or null when it has none. */
    public static TaskInfo load(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = manager != null ? manager.getAppTasks() : null;
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        ComponentName top = tasks.get(0).getTaskInfo().topActivity;
        return new TaskInfo(top != null ? top.getClassName() : null);
    }

    public String getClassName() {
        return className;
    }
}
