package com.lannotia.core;

/** Frame comparison for the bitmap stream engine. */
public final class ApNative {

    private ApNative() {
    }

    /**
     * Compares the frames band by band, bandBytes bytes each. Every band of current that differs
     * is copied into previous and its index listed in changedBands, in order. Returns how many
     * bands changed; bands beyond changedBands' length are not compared.
     */
    public static int compare(byte[] previous, byte[] current, int bandBytes, int[] changedBands) {
        if (bandBytes <= 0) {
            return 0;
        }
        int length = Math.min(previous.length, current.length);
        int count = 0;
        for (int band = 0; band < changedBands.length && band * bandBytes < length; band++) {
            int start = band * bandBytes;
            int end = Math.min(start + bandBytes, length);
            for (int i = start; i < end; i++) {
                if (previous[i] != current[i]) {
                    System.arraycopy(current, start, previous, start, end - start);
                    changedBands[count++] = band;
                    break;
                }
            }
        }
        return count;
    }
}
