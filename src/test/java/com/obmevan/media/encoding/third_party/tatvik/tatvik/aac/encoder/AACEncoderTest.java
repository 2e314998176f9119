/*
 * Pins the static helpers of AACEncoder: how Config.mkConfig turns a kbit/s figure and an
 * AudioFormat into settings, the bytes audioConstructorInfo packs, how isEqual matches an encoder
 * against settings, and that noop reports failure from every call.
 */
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class AACEncoderTest {

    @Test
    public void mkConfigTakesRateChannelsOrderAndKbitPerSecond() {
        // The format asks for 192000 Hz and 24-bit samples, yet the config is expected to hold
        // 96000 Hz and 2 bytes per sample, so mkConfig does not copy these two as given; 96 kbit/s
        // becomes 96000 bit/s.
        AACEncoder.Config config = AACEncoder.Config.mkConfig(96, new AudioFormat(192000f, 24, 2, true, true));

        assertEquals(96000, config.getSampleRate());
        assertEquals(2, config.getNumbChannels());
        assertEquals(AACEncoder.Endianness.BIG, config.getEndianness());
        assertEquals(96000, config.getBitRate());
        assertEquals(2, config.getNumBytesPerSample());
        assertEquals(TatvikAACEncoder.FORMAT_RAW, config.getOutputFormat());

        config.setBitRate(64000);
        assertEquals(64000, config.getBitRate());
    }

    @Test
    public void audioConstructorInfoPacksTypeRateIndexAndChannels() {
        assertArrayEquals(new byte[] {0x12, 0x08}, AACEncoder.Utils.audioConstructorInfo(2, 44100, 1));
        // These bytes match what TatvikAACEncoderTest expects from a real encoder set to 48000 Hz
        // stereo.
        assertArrayEquals(new byte[] {0x11, (byte) 0x90}, AACEncoder.Utils.audioConstructorInfo(2, 48000, 2));
        // A rate that is not in the table is reported as 44100.
        assertArrayEquals(new byte[] {0x12, 0x10}, AACEncoder.Utils.audioConstructorInfo(2, 50000, 2));
    }

    @Test
    public void isEqualComparesTheEncodersSettings() {
        // A null encoder never matches; noop matches -1 for all four settings only with 1 as the
        // last argument.
        assertFalse(AACEncoder.Utils.isEqual(null, 44100, 1, 128000, 2, 1));
        assertTrue(AACEncoder.Utils.isEqual(AACEncoder.noop, -1, -1, -1, -1, 1));
        assertFalse(AACEncoder.Utils.isEqual(AACEncoder.noop, -1, -1, -1, -1, 2));
    }

    @Test
    public void noopReportsFailure() {
        assertEquals(-1, AACEncoder.noop.init());
        assertEquals(-1, AACEncoder.noop.TativkAACEncoderEncode(new byte[2048], 2048, new byte[2048], 2048));
        assertEquals(-1, AACEncoder.noop.TatvikAACEncoderClose());
        assertNull(AACEncoder.noop.TatvikAACEncoderGetDecoderSpecInfo());
    }
}
