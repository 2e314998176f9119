package com.obmevan.share.utils.validate;

public final class Validate {

    /**
     * True when the array and every string in it are non-null and non-empty.
     */
    public static boolean isValid(String[] values) {
        if (values == null) {
            return false;
        }

        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
