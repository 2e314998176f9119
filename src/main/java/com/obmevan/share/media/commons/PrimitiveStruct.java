package com.obmevan.share.media.commons;

import com.obmevan.share.utils.bytes.PrimitiveUtils;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/**
 * Plain data chunks and the buffers that cut them.
 */
public final class PrimitiveStruct {

    public final static class Chunk {

        /**
         * Bytes with the time at which they were taken.
         */
        public static class ByteArr {
            public byte[] data;
            public long elapsedNs;

            public ByteArr(byte[] data, long elapsedNs) {
                this.data = data;
                this.elapsedNs = elapsedNs;
            }

            /**
             * Audio bytes with their format.
             */
            public static class WithAudioMetadata extends ByteArr {
                public AudioFormat fmt;

                /**
                 * Keeps the first length bytes of data.
                 */
                public WithAudioMetadata(byte[] data, int length, long elapsedNs, AudioFormat fmt) {
                    super(data == null || data.length == length ? data : PrimitiveUtils.deepCopyAmt(data, length), elapsedNs);
                    this.fmt = fmt;
                }

                /**
                 * Reverses the bytes of every sample in place and makes fmt tell the other byte
                 * order. Returns false and changes nothing when the sample size is not whole bytes
                 * or the data is not a whole number of frames.
                 */
                public boolean swapEndianness() {
                    int bitsPerSample = fmt.getSampleSizeInBits();
                    int bytesPerSample = bitsPerSample / 8;
                    int bytesPerFrame = bytesPerSample * fmt.getChannels();
                    if (bitsPerSample % 8 != 0 || bytesPerFrame <= 0 || data.length % bytesPerFrame != 0) {
                        return false;
                    }

                    for (int start = 0; start < data.length; start += bytesPerSample) {
                        for (int i = start, j = start + bytesPerSample - 1; i < j; i++, j--) {
                            byte tmp = data[i];
                            data[i] = data[j];
                            data[j] = tmp;
                        }
                    }

                    fmt = new AudioFormat(fmt.getEncoding(), fmt.getSampleRate(), bitsPerSample, fmt.getChannels(),
                            fmt.getFrameSize(), fmt.getFrameRate(), !fmt.isBigEndian());
                    return true;
                }
            }
        }

        public final static class Utils {

            public final static class BoundedBuffer {

                /**
                 * Cuts a stream of bytes into chunks of exactly capacity bytes.
                 */
                public final static class ByteArr {
                    private final int _capacity;
                    private byte[] _held;
                    private int _filled = 0;

                    public ByteArr(int capacity) {
                        _capacity = capacity;
                        _held = new byte[capacity];
                    }

                    /**
                     * Appends the bytes and returns, in order, every complete chunk now held,
                     * keeping the rest for the next put.
                     */
                    public List<byte[]> put(byte[] data) {
                        List<byte[]> chunks = new ArrayList<>();
                        int offset = 0;
                        while (offset < data.length) {
                            int amt = Math.min(_capacity - _filled, data.length - offset);
                            System.arraycopy(data, offset, _held, _filled, amt);
                            _filled += amt;
                            offset += amt;

                            if (_filled == _capacity) {
                                chunks.add(_held);
                                _held = new byte[_capacity];
                                _filled = 0;
                            }
                        }

                        return chunks;
                    }

                    /**
                     * The bytes held over the capacity.
                     */
                    public double filledRatio() {
                        return (double) _filled / _capacity;
                    }
                }
            }
        }
    }
}
