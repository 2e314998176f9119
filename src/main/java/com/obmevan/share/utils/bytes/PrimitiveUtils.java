package com.obmevan.share.utils.bytes;

import java.util.Arrays;

public final class PrimitiveUtils {

    /**
     * Returns a new array with the first amt bytes of src.
     */
    public static byte[] deepCopyAmt(byte[] src, int amt) {
        return Arrays.copyOf(src, amt);
    }
}
