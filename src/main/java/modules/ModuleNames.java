/*
 * Maps a module id to a display name: three ids have fixed names, and any other id is shown
 * unsigned, so id -1 gives "Module 65535".
 */
package modules;

/** The names of the tool modules, by module id. */
public final class ModuleNames {

    private ModuleNames() {
    }

    public static String getName(short moduleId) {
        switch (moduleId) {
            case -32767:
                return "Remote Session";
            case -32762:
                return "File Manager";
            case -32761:
                return "Command Line";
            default:
                return "Module " + (moduleId & 0xffff);
        }
    }
}
