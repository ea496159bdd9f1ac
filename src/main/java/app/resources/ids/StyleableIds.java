/*
 * Holds constant mode and type values plus fixed arrays of resource ids, one array per widget
 * kind. Some ids appear in more than one array: the first entry of attrsSwitch also begins
 * attrsIcon, and attrsCompound shares both of its ids with attrsPadding.
 */
package app.resources.ids;

public final class StyleableIds {
    /**
     * modeOff, modeOn and modeAuto are 0, 1 and 2. typeNone shares 0 with modeOff, so the two
     * groups cannot be told apart by value alone.
     */
    public static final int modeAuto = 0x00000002;
    public static final int modeOff = 0x00000000;
    public static final int modeOn = 0x00000001;
    public static final int typeNone = 0x00000000;
    public static final int typeSingle = 0x00000001;

    public static final int[] attrsSwitch = {
            0x010101a5,
            0x0101031f,
            0x01010647,
            0x7f04002d,
            0x7f040273
    };

    public static final int[] attrsSpinner = {
            0x7f040200,
            0x7f040201,
            0x7f040202,
            0x7f040203,
            0x7f040204,
            0x7f040205,
            0x7f040206
    };

    public static final int[] attrsToolbar = {
            0x01010532,
            0x01010533,
            0x0101053f,
            0x0101056f,
            0x01010570,
            0x7f0401fe,
            0x7f040207,
            0x7f040208,
            0x7f040209,
            0x7f0404c9
    };

    public static final int[] attrsPadding = {
            0x01010003,
            0x010100d0,
            0x010100d1
    };

    /**
     * Equal to attrsPadding with its middle id left out.
     */
    public static final int[] attrsCompound = {
            0x01010003,
            0x010100d1
    };

    public static final int[] attrsText = {
            0x0101019d,
            0x0101019e,
            0x010101a1,
            0x010101a2,
            0x010101a3,
            0x010101a4,
            0x01010201,
            0x0101020b,
            0x01010510,
            0x01010511,
            0x01010512,
            0x01010513
    };

    public static final int[] attrsIcon = {
            0x010101a5,
            0x01010514
    };
}
