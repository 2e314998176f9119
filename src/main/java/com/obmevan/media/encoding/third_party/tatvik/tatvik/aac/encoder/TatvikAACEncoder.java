/*
 * Binds the AACEncoder contract to a native Tatvik library through JNI. Each constructor loads the
 * library from a list of candidate locations and throws if loading fails. The Java side only holds
 * the settings, which configure copies from a Config, while init, encode, buffer size and close
 * are native. The decoder setup block is computed in Java from the stored rate and channel count.
 */
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.resources.NativeLoader;
import com.obmevan.share.utils.validate.Validate;

import java.io.File;
import java.util.logging.Logger;

public final class TatvikAACEncoder extends NativeLoader.LibraryMultiton implements AACEncoder {


    public final static String NAME = TatvikAACEncoder.class.getSimpleName();
    private final static Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Stream framings the output format setting can pick: raw frames, or ADIF or ADTS headers.
     */
    public static final int FORMAT_RAW  = 0;
    public static final int FORMAT_ADIF = 1;
    public static final int FORMAT_ADTS = 2;

    @SuppressWarnings("unused")
    private long _mHandle;

    private int _mMultipleOfFrames = 1;

    private int _mOutputFormat = TatvikAACEncoder.FORMAT_RAW;

    private int _mBitrate = Defaults.BITRATE;

    private int _mNumChannel = Defaults.NUMB_CHANNELS;

    private int _mSampleFreq = Defaults.SAMPLE_RATE;

    private int _mBytesPerSample = Defaults.BYTES_PER_SAMPLE;

    private int _mEndianness = Endianness.LITTLE.ordinal();

    public TatvikAACEncoder() {
          // Skips loading when the library is already loaded; otherwise tries the bundled /natives
          // path and the OS temp directory.
          if(!isLibraryLoaded() && !load(new String[] {
                "/natives/" + defaultLibName(),
                OSSystemState.getOSTempDir() + File.separator + defaultLibName()
        })) {
             throw new RuntimeException("Cannot load natives for Tatvik AAC encoder.");
          }
    }

    public TatvikAACEncoder(String path, String libName) {
        // The path and libName pair is used only when Validate accepts both strings, otherwise
        // that entry is null; the given and default names under /natives follow, then the default
        // name in the given path. Unlike the other constructor, this one loads even when a library
        // is already loaded.
        if(!load(new String[] { (Validate.isValid(new String[] { path, libName }) ? path + File.separator + libName : null),
                "/natives/" + libName,
                "/natives/" + defaultLibName(),
                path + File.separator + defaultLibName() })) {
            throw new RuntimeException("Cannot load natives for Tatvik AAC encoder.");
        }
    }

    public int init() {
        return TatvikAACEncoderInit();
    }

    public void configure(Config config) {
        setChannel(config.getNumbChannels());
        setSampleFrequency(config.getSampleRate());
        setBitRate(config.getBitRate());
        setOutputFormat(config.getOutputFormat());
        setNumBytesPerSample(config.getNumBytesPerSample());
        setEndianness(config.getEndianness());
    }

    public byte[] TatvikAACEncoderGetDecoderSpecInfo() {
        // Audio object type 2 is AAC LC; for 48000 Hz stereo the block is 0x11 0x90. It reads the
        // current fields, so configure comes first.
        int aObjectType = 2;
        return Utils.audioConstructorInfo(aObjectType, _mSampleFreq, _mNumChannel);
    }

    public int getChannel() {
        return _mNumChannel;
    }

    public void setChannel(int numChannel) {
        _mNumChannel = numChannel;
    }

    public int getSampleFrequency() {
        return _mSampleFreq;
    }

    public void setSampleFrequency(int sampleFreq) {
        // Capped at 96000, matching Config.setSampleRate.
        _mSampleFreq = Math.min(96000, sampleFreq);
    }

    public int getBitRate() { return _mBitrate; }

    public void setBitRate(int bitrate) {
        // Stored as given; the kilobit scaling happens only in Config.setBitRate.
        _mBitrate = bitrate;
    }

    public int getOutputFormat() { return _mOutputFormat; }

    public void setOutputFormat(int outputFormat){ _mOutputFormat = outputFormat; }

    public int getNumBytesPerSample() { return _mBytesPerSample; }

    public void setNumBytesPerSample(int bytesPerSample){ _mBytesPerSample = bytesPerSample; }

    public int getMultipleOfBuffer() { return _mMultipleOfFrames; }

    public Endianness getEndianness() {
        return Endianness.values()[_mEndianness];
    }

    public void setEndianness(Endianness endianness) {
        _mEndianness = endianness.ordinal();
    }

    public int getEncoderBufferSize() {
        // Asked of the native side rather than computed from the fields.
        return getBufferSize();
    }

    public static String defaultLibName() {
        // Windows and other non-Mac names carry 64 or 32 by JVM bitness; the macOS name has none.
        return OSSystemState.isWindows() ?
                (OSSystemState.isJVMArch64() ? "libTatvikAACEncoder64.dll" : "libTatvikAACEncoder32.dll") :
                (OSSystemState.isMac() ? "TatvikAACEncoder.dylib" :
                        (OSSystemState.isJVMArch64() ? "libTatvikAACEncoder64.so" : "libTatvikAACEncoder32.so"));
    }

    public native int TatvikAACEncoderInit();

    public native int TativkAACEncoderEncode(byte[] inBuffer, int inBufferSize, byte[] outFrame, int outFrameSize);

    public native int getBufferSize();

    public native int TatvikAACEncoderClose();
}
