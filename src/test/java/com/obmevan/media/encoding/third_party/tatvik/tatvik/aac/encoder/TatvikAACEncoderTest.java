/*
 * Exercises TatvikAACEncoder directly on one period of PCM, its fallback to a bundled native
 * library when the given path does not exist, and NativeLoader's failure when no candidate loads.
 */
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmevan.share.utils.resources.NativeLoader;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class TatvikAACEncoderTest {

    @Test
    public void encodesAPeriodOfStereoPcm() {
        TatvikAACEncoder encoder = new TatvikAACEncoder();
        encoder.configure(AACEncoder.Config.mkConfig(128, new AudioFormat(48000f, 16, 2, true, false)));

        assertEquals(4096, encoder.getEncoderBufferSize());
        assertEquals(0, encoder.init());
        byte[] out = new byte[4096];
        assertTrue(encoder.TativkAACEncoderEncode(AudioFrameEncoderTest.sine(4096), 4096, out, 4096) > 0);
        // The same bytes AACEncoderTest expects from audioConstructorInfo(2, 48000, 2).
        assertArrayEquals(new byte[] {0x11, (byte) 0x90}, encoder.TatvikAACEncoderGetDecoderSpecInfo());
        assertEquals(0, encoder.TatvikAACEncoderClose());
    }

    @Test
    public void loadsTheBundledLibraryWhenThePathDoesNotExist() {
        TatvikAACEncoder encoder = new TatvikAACEncoder("/no/such/dir", "libNoSuchEncoder.so");
        assertEquals(0, encoder.init());
        assertEquals(0, encoder.TatvikAACEncoderClose());
    }

    @Test
    public void loadFailsWhenNoCandidateLoads() {
        // An anonymous subclass, so its instance initializer can call the protected load; the null
        // is skipped, the /natives/ resource is absent and the last path is no file, so load
        // returns false and this class stays unloaded.
        new NativeLoader.LibraryMultiton() {
            {
                assertFalse(load(new String[] {null, "/natives/libNoSuchEncoder.so", "/no/such/dir/libNoSuchEncoder.so"}));
                assertFalse(isLibraryLoaded());
            }
        };
    }
}
