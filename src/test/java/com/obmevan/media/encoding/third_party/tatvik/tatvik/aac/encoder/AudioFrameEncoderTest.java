/*
 * Drives AudioFrameEncoder with a generated 48 kHz 16-bit stereo sine wave: chunks go in through
 * enque, timestamped from their byte offset, and a Frames listener collects the output and signals
 * the flush after stop. The tests check frame count, ADTS sync bits and timestamps, which inputs
 * enque refuses, that big-endian input encodes like little-endian, how pause treats chunks
 * enqueued meanwhile, and that init rejects 3 bytes per sample.
 */
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class AudioFrameEncoderTest {

    private final static AudioFormat LITTLE = new AudioFormat(48000f, 16, 2, true, false);
    private final static AudioFormat BIG = new AudioFormat(48000f, 16, 2, true, true);
    /**
     * 4096 bytes are 1024 frames of 4 bytes (2 channels of 2 bytes), the size TatvikAACEncoderTest
     * expects as the encoder buffer for this format.
     */
    private final static int PERIOD = 4096;
    /**
     * About 5208.33 ns per byte: 48000 frames of 4 bytes make 192000 bytes a second.
     */
    private final static double NS_PER_BYTE = 1e9 / (48000 * 4);

    /** Collects the encoded frames and counts down when flushed. */
    private final static class Frames extends AudioFrameEncoder.Listener.Mixin {
        /**
         * A copy-on-write list, since awaitFrames reads its size from the test thread while frames
         * are still being added.
         */
        final List<WithAudioMetadata> frames = new CopyOnWriteArrayList<>();
        final CountDownLatch flushed = new CountDownLatch(1);

        @Override
        public void onEncode(WithAudioMetadata encodedData) { frames.add(encodedData); }

        @Override
        public void onFlush() { flushed.countDown(); }

        void awaitFlush() throws InterruptedException { assertTrue(flushed.await(10, TimeUnit.SECONDS)); }

        void awaitFrames(int count) throws InterruptedException {
            // Polls up to 1000 times 10 ms, about 10 s, then demands the exact count, so extra
            // frames fail too.
            for (int i = 0; i < 1000 && frames.size() < count; i++) Thread.sleep(10);
            assertEquals(count, frames.size());
        }
    }

    /** 16-bit stereo little-endian sine wave. */
    static byte[] sine(int bytes) {
        byte[] pcm = new byte[bytes];
        // i / 4 is the frame index, so both channels of a frame carry the same sample; the low
        // byte is written first, and an odd trailing byte stays zero.
        for (int i = 0; i + 1 < bytes; i += 2) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / 4) / 48000.0));
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static AudioFrameEncoder started(Frames listener, boolean dropFramesWhilePaused) {
        AudioFrameEncoder encoder = new AudioFrameEncoder(listener);
        AACEncoder.Config config = AACEncoder.Config.mkConfig(128, LITTLE);
        config.setOutputFormat(TatvikAACEncoder.FORMAT_ADTS);
        assertEquals(0, encoder.init(config, 1024));
        encoder.start(false, dropFramesWhilePaused);
        return encoder;
    }

    /** Enqueues pcm in chunks of chunkSize bytes, timestamped from startByte, in the given order. */
    private static void enqueAll(AudioFrameEncoder encoder, byte[] pcm, int chunkSize, long startByte, AudioFormat fmt) {
        for (int off = 0; off < pcm.length; off += chunkSize) {
            int len = Math.min(chunkSize, pcm.length - off);
            byte[] chunk = new byte[len];
            System.arraycopy(pcm, off, chunk, 0, len);
            // Swaps each byte pair so the chunk really is big-endian, as its format says.
            if (fmt.isBigEndian()) {
                for (int i = 0; i + 1 < len; i += 2) { byte b = chunk[i]; chunk[i] = chunk[i + 1]; chunk[i + 1] = b; }
            }
            // The timestamp is the chunk's start byte times NS_PER_BYTE: offset 3000 from byte 0
            // gives 15,625,000 ns.
            assertTrue(encoder.enque(new WithAudioMetadata(chunk, len, (long) ((startByte + off) * NS_PER_BYTE), fmt)));
        }
    }

    @Test
    public void encodesOneAdtsFramePerPeriodOnePeriodApart() throws Exception {
        Frames listener = new Frames();
        AudioFrameEncoder encoder = started(listener, false);
        // 41960 bytes in 3000-byte chunks (13 full, one of 2960): ten whole periods plus 1000
        // bytes that yield no frame even after stop.
        enqueAll(encoder, sine(PERIOD * 10 + 1000), 3000, 0, LITTLE);
        encoder.stop();
        listener.awaitFlush();

        assertEquals(10, listener.frames.size());
        for (int i = 0; i < 10; i++) {
            byte[] frame = listener.frames.get(i).data;
            assertEquals((byte) 0xFF, frame[0]);
            assertEquals(0xF0, frame[1] & 0xF0);
            // Frame i starts i periods in: frame 1 at 4096 * 5208.33 ≈ 21,333,333 ns, within 100
            // ns.
            assertEquals(i * PERIOD * NS_PER_BYTE, listener.frames.get(i).elapsedNs, 100);
        }
    }

    @Test
    public void enqueRefusesBeforeStartMismatchedFormatNoDataAndAfterStop() throws Exception {
        Frames listener = new Frames();
        AudioFrameEncoder encoder = new AudioFrameEncoder(listener);
        assertFalse(encoder.enque(new WithAudioMetadata(sine(PERIOD), PERIOD, 0, LITTLE)));

        encoder = started(listener, false);
        // The encoder was configured for 48000 Hz stereo, so a 44100 Hz or a mono chunk is
        // refused, as is one with no data.
        assertFalse(encoder.enque(new WithAudioMetadata(sine(PERIOD), PERIOD, 0, new AudioFormat(44100f, 16, 2, true, false))));
        assertFalse(encoder.enque(new WithAudioMetadata(sine(PERIOD), PERIOD, 0, new AudioFormat(48000f, 16, 1, true, false))));
        assertFalse(encoder.enque(new WithAudioMetadata(null, 0, 0, LITTLE)));
        encoder.stop();
        assertFalse(encoder.enque(new WithAudioMetadata(sine(PERIOD), PERIOD, 0, LITTLE)));
        listener.awaitFlush();
        assertEquals(0, listener.frames.size());
    }

    @Test
    public void otherByteOrderIsSwappedAndAChunkThatCannotBeSwappedIsDropped() throws Exception {
        byte[] pcm = sine(PERIOD * 4);
        Frames little = new Frames();
        AudioFrameEncoder encoder = started(little, false);
        // 16384 bytes in chunks of 5000, 5000, 5000 and 1384, so chunk edges do not line up with
        // periods.
        enqueAll(encoder, pcm, 5000, 0, LITTLE);
        encoder.stop();

        Frames big = new Frames();
        encoder = started(big, false);
        // Not a whole number of frames: dropped whole, so it adds nothing to the periods.
        assertTrue(encoder.enque(new WithAudioMetadata(new byte[3], 3, 0, BIG)));
        enqueAll(encoder, pcm, 5000, 0, BIG);
        encoder.stop();

        little.awaitFlush();
        big.awaitFlush();
        assertEquals(4, big.frames.size());
        for (int i = 0; i < 4; i++) {
            // Equal bytes and timestamps mean the big-endian chunks were encoded as the same
            // samples.
            assertArrayEquals(little.frames.get(i).data, big.frames.get(i).data);
            assertEquals(little.frames.get(i).elapsedNs, big.frames.get(i).elapsedNs);
        }
    }

    @Test
    public void pauseDropsOrHoldsWhatIsEnqueuedMeanwhile() throws Exception {
        for (boolean drop : new boolean[] {true, false}) {
            Frames listener = new Frames();
            AudioFrameEncoder encoder = started(listener, drop);
            enqueAll(encoder, sine(PERIOD * 2), PERIOD, 0, LITTLE);
            listener.awaitFrames(2);

            encoder.pause();
            enqueAll(encoder, sine(PERIOD * 3), PERIOD, PERIOD * 2, LITTLE);
            // Waits until the queue is empty when dropping, or down to 2 when holding; the 200 ms
            // sleep then gives a wrongly encoded chunk time to show up.
            for (int i = 0; i < 100 && encoder.size() > (drop ? 0 : 2); i++) Thread.sleep(10);
            Thread.sleep(200);
            assertEquals(2, listener.frames.size());

            encoder.resume();
            encoder.stop();
            listener.awaitFlush();
            // By the flush after stop, held chunks have been encoded too, 2 + 3 = 5; dropped ones
            // never are.
            assertEquals(drop ? 2 : 5, listener.frames.size());
        }
    }

    @Test
    public void initThrowsOnSettingsTheEncoderCannotTake() {
        AACEncoder.Config config = AACEncoder.Config.mkConfig(128, LITTLE);
        config.setNumBytesPerSample(3);
        try {
            new AudioFrameEncoder(null).init(config, 1024);
            // AssertionError is not a RuntimeException, so it escapes the catch and fails the test
            // when init returns.
            throw new AssertionError("init took 3 bytes per sample");
        } catch (RuntimeException expected) {
            assertEquals("AAC encoder constructor failed with present settings.", expected.getMessage());
        }
    }
}
