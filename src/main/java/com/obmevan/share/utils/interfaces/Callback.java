package com.obmevan.share.utils.interfaces;

/**
 * Receives one value.
 */
public interface Callback<T> {

    /**
     * Ignores every value; raw, so it serves for any element type.
     */
    @SuppressWarnings("rawtypes")
    public final static Callback noop = new Callback() {
        public void on(Object value) {}
    };

    public void on(T value);
}
