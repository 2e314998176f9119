/*
 * Checks that a FrameBuffer whose worker was never started refuses a push once its queue of
 * capacity 2 is full.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmevan.share.utils.interfaces.Callback;

import org.junit.Test;

public class FrameBufferTest {

    @Test
    @SuppressWarnings("unchecked")
    public void pushRefusesWhenTheQueueIsFull() {
        FrameBuffer<String> buffer = new FrameBuffer<>(2, 10L, new FrameBuffer.Listener.Mixin<String>());

        assertTrue(buffer.push("a", Callback.noop));
        assertTrue(buffer.push("b", Callback.noop));
        // Mixin accepts every value, so the refusal comes from the full queue; filledRatio is then
        // 2 / 2 = 1.0.
        assertFalse(buffer.push("c", Callback.noop));
        assertEquals(0, buffer.remainingCapacity());
        assertEquals(1.0, buffer.filledRatio(), 0.0);
    }
}
