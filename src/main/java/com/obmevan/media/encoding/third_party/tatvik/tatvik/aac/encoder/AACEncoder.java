/*
 * Declares what an AAC encoder offers and bundles its settings and helpers. A Config gathers
 * channel count, sample rate, bitrate, bytes per sample, output format and endianness; an
 * implementation copies them in through configure, starts with init, turns blocks of raw PCM bytes
 * into encoded frames and ends with the close call. Utils builds the two-byte decoder setup block
 * from rate and channel count and checks whether an encoder already holds a given set of settings.
 * noop answers every call with -1, null or a fixed default and keeps no state.
 */
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import com.obmevan.share.utils.data_structures.BaseObject;

import javax.sound.sampled.AudioFormat;

public interface AACEncoder {

    public void configure(Config c);

    public int TatvikAACEncoderInit();

    public int TatvikAACEncoderClose();

    /*
     * Returns the number of bytes encoded, or a non-positive value on failure.
     */
    public int TativkAACEncoderEncode(byte[] inBuffer, int inBufferSize, byte[] outFrame, int outFrameSize);

    /**
     * Yields the bytes a decoder needs to be set up for the encoded stream; see
     * Utils.audioConstructorInfo for their layout.
     */
    public byte[] TatvikAACEncoderGetDecoderSpecInfo();

    public int init();

    public int getChannel();

    public void setChannel(int numChannel);

    public int getSampleFrequency();

    public void setSampleFrequency(int sampleFreq);

    public int getBitRate();

    public void setBitRate(int bitrate);

    public int getOutputFormat();

    public void setOutputFormat(int outputFormat);

    public int getNumBytesPerSample();

    public void setNumBytesPerSample(int bytesPerSample);

    /**
     * Number of default-sized frames per encode; Config and the Tatvik encoder both keep it at 1,
     * since neither offers a setter for it.
     */
    public int getMultipleOfBuffer();

    public Endianness getEndianness();

    public void setEndianness(Endianness endianness);

    public int getEncoderBufferSize();

    /**
     * Byte order of the PCM samples; Config and the Tatvik encoder store it as the ordinal and map
     * it back through values().
     */
    public static enum Endianness {
        LITTLE,
        BIG;

        public boolean isBigEndian() {
            return this == BIG;
        }
    }

    public static interface Defaults {
        public static final int BITRATE = 128*1000;

        public static final int NUMB_CHANNELS = 1;

        public static final int SAMPLE_RATE = 44100;

        public static final int BYTES_PER_SAMPLE = 2;

        public static final int NUMB_SAMPLES = 1024;

        /**
         * 2 bytes times 1024 samples gives 2048 bytes, one mono frame at the default sample width.
         */
        public static final int EXPECTED_SIZE_OF_BUFFER = BYTES_PER_SAMPLE*NUMB_SAMPLES;
    }


    public static final class Utils {

        /**
         * Packs the MPEG-4 audio setup block: 5 bits of object type, 4 bits of sampling frequency
         * index and 4 bits of channel count, with the last 3 bits left zero. For type 2, 44100 Hz
         * and 1 channel the index is 4, giving 0x12 0x08.
         */
        public static byte[] audioConstructorInfo(int audioObjectType, int audioSampleFreq, int audioChannelCount) {
            int lSampFreqIdx;

            switch(audioSampleFreq) {
                case 96000:
                    lSampFreqIdx = 0x00;
                    break;
                case 88200:
                    lSampFreqIdx = 0x01;
                    break;
                case 64000:
                    lSampFreqIdx = 0x02;
                    break;
                case 48000:
                    lSampFreqIdx = 0x03;
                    break;
                case 44100:
                    lSampFreqIdx = 0x04;
                    break;
                case 32000:
                    lSampFreqIdx = 0x05;
                    break;
                case 24000:
                    lSampFreqIdx = 0x06;
                    break;
                case 22050:
                    lSampFreqIdx = 0x07;
                    break;
                case 16000:
                    lSampFreqIdx = 0x08;
                    break;
                case 12000:
                    lSampFreqIdx = 0x09;
                    break;
                case 11025:
                    lSampFreqIdx = 0x0a;
                    break;
                case 8000:
                    lSampFreqIdx = 0x0b;
                    break;
                case 7350:
                    lSampFreqIdx = 0x0c;
                    break;
                // Rates not in the table are written with the 44100 Hz index.
                default:
                    lSampFreqIdx = 0x04;
                    break;
            }

            byte[]  audioBuffer = new byte[2];
            // First byte: object type in the top 5 bits, then the upper 3 bits of the 4-bit index;
            // (2 << 3) | (4 >> 1) = 16 | 2 = 18.
            audioBuffer[0] = (byte) ( ((audioObjectType << 3) | (lSampFreqIdx >> 1)) & 0xff);
            // Second byte: the lowest index bit becomes the top bit, followed by the channel count
            // in the next 4 bits; for index 4 and 1 channel that is 0 | 8 = 8.
            audioBuffer[1] = (byte) ( (((lSampFreqIdx & 0x01) << 7) | (audioChannelCount << 3)) & 0xff);

            return audioBuffer;
        }

        /**
         * True only when the encoder is non-null and its rate, channels, bitrate, sample width and
         * frame multiple all equal the given values; endianness and output format are not
         * compared.
         */
        public static boolean isEqual(AACEncoder encoder, int sampleFrequency, int numbChannels, int bitrate, int numbBytesPerSample, int multipleOfDefaultBuffer) {
            return encoder != null &&
                    sampleFrequency == encoder.getSampleFrequency() &&
                    numbChannels == encoder.getChannel() &&
                    bitrate == encoder.getBitRate() &&
                    numbBytesPerSample == encoder.getNumBytesPerSample() &&
                    multipleOfDefaultBuffer == encoder.getMultipleOfBuffer();
        }
    }

    public final static class Config extends BaseObject {

        private int _multipleOfFrames = 1;
        private int _outputFormat = TatvikAACEncoder.FORMAT_RAW;
        private int _bitrate = Defaults.BITRATE;
        private int _numChannel = Defaults.NUMB_CHANNELS;
        private int _sampleFreq = Defaults.SAMPLE_RATE;
        private int _bytesPerSample = Defaults.BYTES_PER_SAMPLE;
        private int _endianness = Endianness.LITTLE.ordinal();

        public int getNumbChannels()  {
            return _numChannel;
        }

        public void setNumbChannels(int numChannel) {
            _numChannel = numChannel;
        }

        public int getSampleRate()  {
            return _sampleFreq;
        }

        public void setSampleRate(int sampleFreq) {
            // Caps the rate at 96000, the highest rate in the index table; lower values pass
            // unchanged.
            _sampleFreq = Math.min(sampleFreq, 96000);
        }

        public int getBitRate()  {
            return _bitrate;
        }

        public void setBitRate(int bitrate) {
            // Values under 1000 are taken as kilobits per second, so 128 becomes 128000; 1000 and
            // above are kept as bits per second.
            if(bitrate < 1000) {
                bitrate *= 1000;
            }

            _bitrate = bitrate;
        }

        public int getOutputFormat() { return _outputFormat; }

        public void setOutputFormat(int outputFormat){ _outputFormat = outputFormat; }

        public int getNumBytesPerSample() { return _bytesPerSample; }

        public void setNumBytesPerSample(int bytesPerSample){ _bytesPerSample = bytesPerSample; }

        public int getMultipleOfBuffer() { return _multipleOfFrames; }

        public Endianness getEndianness() {
            return Endianness.values()[_endianness];
        }

        public void setEndianness(Endianness endianness) {
            _endianness = endianness.ordinal();
        }

        /**
         * Sets, not reads, the byte order: true selects BIG, false LITTLE.
         */
        public void isBigEndian(boolean isBigEndian) {
            setEndianness(isBigEndian ? Endianness.BIG : Endianness.LITTLE);
        }

        /**
         * Builds a Config from a Java Sound format and a bitrate: the float sample rate is
         * truncated to int and capped, channels and byte order are copied, and bitrateB goes
         * through the kilobit rule of setBitRate. Bytes per sample and output format keep their
         * defaults, so input wider than 2 bytes per sample needs setNumBytesPerSample afterwards.
         */
        public static Config mkConfig(int bitrateB, AudioFormat fmt) {
            Config config = new Config();
            config.setSampleRate((int) fmt.getSampleRate());
            config.setEndianness(fmt.isBigEndian() ? Endianness.BIG : Endianness.LITTLE);
            config.setNumbChannels(fmt.getChannels());
            config.setBitRate(bitrateB);

            return config;
        }
    }

    /**
     * init, close and encode return -1, getters return -1 apart from a frame multiple of 1 and
     * LITTLE byte order, and the decoder info is null.
     */
    public final static AACEncoder noop = new AACEncoder() {
        public void configure(Config c) {}
        public int TatvikAACEncoderInit() { return -1; }
        public int TatvikAACEncoderClose() { return -1; }
        public int TativkAACEncoderEncode(byte[] inBuffer, int inBufferSize, byte[] outFrame, int outFrameSize) { return -1; }
        public byte[] TatvikAACEncoderGetDecoderSpecInfo() { return null; }
        public int init() { return -1; }
        public int getChannel() { return -1; }
        public int getBitRate() { return -1; }
        public int getNumBytesPerSample() { return -1; }
        public int getOutputFormat() { return -1; }
        public int getSampleFrequency() { return -1; }
        public int getMultipleOfBuffer() { return 1; }
        public int getEncoderBufferSize() { return -1; }
        public void setBitRate(int bitrate) { }
        public void setChannel(int numChannel) { }
        public void setNumBytesPerSample(int bytesPerSample) { }
        public void setOutputFormat(int outputFormat) { }
        public void setSampleFrequency(int sampleFreq) { }
        public int setMultipleOfBuffer(int multiple) { return getMultipleOfBuffer(); }
        public Endianness getEndianness() { return Endianness.LITTLE; }
        public void setEndianness(Endianness endianness) { }
    };
}
