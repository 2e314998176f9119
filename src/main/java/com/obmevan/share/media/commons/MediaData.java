package com.obmevan.share.media.commons;

import javax.sound.sampled.AudioFormat;

/**
 * Media packets and the arithmetic on them.
 */
public final class MediaData {

    public final static class Utils {

        public final static class Audio {

            /**
             * The seconds of PCM that the bytes hold.
             */
            public static double bytesToSec(int bytes, int sampleRate, int numbChannels, int bytesPerSample) {
                return bytes / ((double) sampleRate * numbChannels * bytesPerSample);
            }
        }
    }

    public final static class Packet {

        public final static class Audio {

            /**
             * Raw audio with its format and timestamp.
             */
            public static interface ByteArray {
                public byte[] content();
                public AudioFormat audioFormat();
                public long timestampInNs();
            }

            /**
             * Encoded audio with its format and presentation and decoding timestamps.
             */
            public static interface EncodedByteArray {
                public byte[] content();
                public AudioFormat audioFormat();
                public long ptsInNs();
                public long dtsInNs();
            }
        }
    }
}
