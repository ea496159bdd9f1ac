package audit;

import tool.service.ToolServiceIntents;

/** Device audit: every tool this app hosts reports its audit events. */
public final class DevAudit {

    private DevAudit() {
    }

    /** The module ids of the tools with audit enabled, unsigned, comma-separated. */
    public static String getEnabledTools() {
        StringBuilder tools = new StringBuilder();
        for (Short moduleId : ToolServiceIntents.getSupportedToolIds()) {
            if (tools.length() > 0) {
                tools.append(',');
            }
            tools.append(moduleId & 0xffff);
        }
        return tools.toString();
    }
}
