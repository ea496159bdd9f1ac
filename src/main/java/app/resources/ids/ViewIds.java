/*
 * Three fixed view resource id constants.
 */
package app.resources.ids;

public final class ViewIds {
    public static final int idFirst = 0x7f0a0109;
    public static final int idSecond = 0x7f0a0245;
    public static final int idThird = 0x7f0a02ca;
}
