package tool.service;

import android.content.ComponentName;
import android.content.Context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The tool services this app hosts, by module id, as the application registers them. */
public final class ToolServiceIntents {

    private static final Map<Short, ComponentName> tools = new ConcurrentHashMap<>();

    private ToolServiceIntents() {
    }

    public static void registerTool(Context context, short moduleId, String className) {
        tools.put(moduleId, new ComponentName(context.getPackageName(), className));
    }

    public static Set<Short> getSupportedToolIds() {
        return tools.keySet();
    }

    /** The tool's service, or null when no tool has that module id. */
    public static ComponentName resolveComponent(short moduleId) {
        return tools.get(moduleId);
    }
}
