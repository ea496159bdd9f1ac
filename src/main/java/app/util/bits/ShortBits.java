/*
 * Masks an int to bits 0 to 14, or tests bit 15, the sign bit of a sixteen-bit short.
 */
package app.util.bits;

public class ShortBits {

    public static short toLowFifteenBits(int value) {
        return (short) ( value & 0x7FFF );
    }
    public static /*signed bit*/ boolean isSignBitSet(int value) {
        return ((short) (value & 0xFFFF) & 0x8000) == 0x8000;
    }
}
