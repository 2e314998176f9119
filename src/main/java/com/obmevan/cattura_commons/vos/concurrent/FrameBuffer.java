package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.share.utils.interfaces.Callback;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A bounded queue drained by one worker thread, which hands each value with its callback to the
 * Listener.
 */
public final class FrameBuffer<T> {

    public final static String NAME = FrameBuffer.class.getSimpleName();
    private final static Logger LOGGER = Logger.getLogger(NAME);

    public static interface Listener<T> {

        /**
         * Whether the value may be queued.
         */
        public boolean canEnque(T value);

        /**
         * Called on the worker thread for each value, in order.
         */
        public void onRead(T value, Callback<T> callback);

        /**
         * Called once on the worker thread after shutdown, when the queue is drained.
         */
        public void onFlush();

        /**
         * Accepts every value and does nothing.
         */
        public static class Mixin<T> implements Listener<T> {
            public boolean canEnque(T value) { return true; }
            public void onRead(T value, Callback<T> callback) {}
            public void onFlush() {}
        }
    }

    private final static class Entry<T> {
        private final T _value;
        private final Callback<T> _callback;

        private Entry(T value, Callback<T> callback) {
            _value = value;
            _callback = callback;
        }
    }

    private final int _capacity;
    private final long _readTimeoutMs;
    private final Listener<T> _listener;
    private final BlockingQueue<Entry<T>> _queue;

    private volatile boolean _logReadTimeouts = false;
    private volatile boolean _dropFramesWhilePaused = false;
    private volatile boolean _isPaused = false;
    private volatile boolean _isShuttingDown = false;
    private volatile boolean _hasFlushed = false;
    private volatile boolean _isShutdown = false;

    public FrameBuffer(int capacity, long readTimeoutMs, Listener<T> listener) {
        _capacity = capacity;
        _readTimeoutMs = readTimeoutMs;
        _listener = listener;
        _queue = new ArrayBlockingQueue<>(capacity);
    }

    public void logReadTimeouts(boolean logReadTimeouts) { _logReadTimeouts = logReadTimeouts; }

    /**
     * With true, values pushed while paused are taken and discarded; with false they wait.
     */
    public void dropFramesWhilePaused(boolean dropFramesWhilePaused) { _dropFramesWhilePaused = dropFramesWhilePaused; }

    /**
     * Starts the worker thread.
     */
    public void startup(String threadName) {
        Thread worker = new Thread(this::drain, threadName);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Queues the value with its callback. False when the listener refuses it, when shutting down,
     * or when the queue is full.
     */
    public synchronized boolean push(T value, Callback<T> callback) {
        return !_isShuttingDown && _listener.canEnque(value) && _queue.offer(new Entry<>(value, callback));
    }

    public synchronized void pauseProcessing() {
        _isPaused = true;
    }

    public synchronized void resumeProcessing() {
        _isPaused = false;
        notifyAll();
    }

    /**
     * Refuses pushes from now on; the worker hands on what is queued, flushes and ends.
     */
    public synchronized void shutdown() {
        _isShuttingDown = true;
        notifyAll();
    }

    public boolean isShuttingDown() { return _isShuttingDown; }

    public boolean hasFlushed() { return _hasFlushed; }

    public boolean isShutdown() { return _isShutdown; }

    public int size() { return _queue.size(); }

    public int remainingCapacity() { return _queue.remainingCapacity(); }

    public double filledRatio() { return (double) _queue.size() / _capacity; }

    private void drain() {
        try {
            while (!_isShuttingDown || !_queue.isEmpty()) {
                Entry<T> entry = _queue.poll(_readTimeoutMs, TimeUnit.MILLISECONDS);
                if (entry == null) {
                    if (_logReadTimeouts) LOGGER.log(Level.INFO, "No value read within {0} ms.", _readTimeoutMs);
                } else if (awaitResume()) {
                    _listener.onRead(entry._value, entry._callback);
                }
            }

            _listener.onFlush();
            _hasFlushed = true;
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, "Interrupted while reading values.", e);
        } finally {
            _isShutdown = true;
        }
    }

    /**
     * Waits while paused; false when the value taken is to be dropped instead.
     */
    private synchronized boolean awaitResume() throws InterruptedException {
        while (_isPaused && !_isShuttingDown) {
            if (_dropFramesWhilePaused) {
                return false;
            }
            wait();
        }

        return true;
    }
}
