/*
 * Turns a stream of timestamped PCM chunks into AAC frames through a FrameBuffer and hands each
 * frame to a Listener. init configures the Tatvik encoder and sizes the period; start creates the
 * FrameBuffer, whose reader runs encodeAndCallListener for each queued chunk and whose flush
 * closes the native encoder and tells the listener. enque checks a chunk's format before queuing
 * it; the reader fixes byte order, regroups bytes into period-sized blocks in _buffer, encodes
 * each block and stamps it from the chunk's own time. Calls must go init, then start, then enque,
 * pause, resume or stop.
 */
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import com.obmevan.cattura_commons.vos.concurrent.FrameBuffer;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.interfaces.Callback;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

public final class AudioFrameEncoder {

    public final static String NAME = AudioFrameEncoder.class.getSimpleName();
    private final static Logger LOGGER = Logger.getLogger(NAME);

    public static interface Listener {
        public final static Listener noop = new Listener.Mixin();

        public void onEncode(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata encodedData);
        public void onFlush();

        public static class Mixin implements Listener {

            @Override
            public void onEncode(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata encodedData) {}

            @Override
            public void onFlush() {}
        };
    }

    private final TatvikAACEncoder _aacEncoder;

    private final Listener _listener;

    private volatile boolean _isDebug = false;

    private FrameBuffer<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> _frameBuffer;
    private byte[] _tmpEncodedSamples;
    /**
     * Carries bytes over between chunks; how full it is shifts the timestamp of the next encoded
     * block.
     */
    private PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr _buffer;
    private volatile int _numbSamplesInPeriod;
    private volatile int _periodInBytes;
    private boolean _outputIsBigEndian;
    /**
     * Duration of one period in nanoseconds, added to the timestamp after each encoded block.
     */
    private long _timeStepOfFrameSizeInNs;

    /**
     * The user is responsible in that case for calling init before enqueuing audio frames.
     */
    public AudioFrameEncoder(Listener listener) {
        this._aacEncoder = new TatvikAACEncoder();
        this._listener = listener == null ? Listener.noop : listener;
    }

    public AudioFrameEncoder(String aacLibPath, String aacLibName, Listener listener) {
        this._aacEncoder = new TatvikAACEncoder(aacLibPath, aacLibName);
        this._listener = listener == null ? Listener.noop : listener;
    }

    /**
     * Must run before start. Sets the period from the sample count, configures and starts the
     * native encoder, and sizes both the carry buffer and the output array to one period; 1024
     * samples, 2 bytes and 2 channels give 4096 bytes.
     */
    public int init(AACEncoder.Config config, int numbSamplesInPeriod) {
        _numbSamplesInPeriod = numbSamplesInPeriod;
        _periodInBytes = numbSamplesInPeriod * config.getNumBytesPerSample() * config.getNumbChannels();
        // The result of bytesToSec times 1e9 gives the period in nanoseconds; 1024 samples at
        // 44100 Hz last about 23.2 ms.
        _timeStepOfFrameSizeInNs = (long) (MediaData.Utils.Audio.bytesToSec(_periodInBytes, config.getSampleRate(), config.getNumbChannels(), config.getNumBytesPerSample()) * 1e9);
        _outputIsBigEndian = config.getEndianness().isBigEndian();
        _aacEncoder.configure(config);
        // Checked only with assertions enabled; encode below is passed _periodInBytes as the block
        // size, so the native size and this one need to agree.
        assert _aacEncoder.getEncoderBufferSize() == _periodInBytes;

        int retVal = _aacEncoder.init();

        // Only -1 counts as failure; any other value is returned to the caller.
        if (retVal == -1) {
            throw new RuntimeException("AAC encoder constructor failed with present settings.");
        }

        _buffer = new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr(_periodInBytes);
        // Reused for every encode; being non-null is also how start tells that init has run.
        _tmpEncodedSamples = new byte[_periodInBytes];

        LOGGER.log(Level.INFO, "Init encoder. num bytes/sample:{0}, num channels:{1}, SampleRate:{2}, mult of default buffer:{3}, bitrate:{4}, frame size in samples:{6}, frame size in bytes:{7}",
                new Object[] {_aacEncoder.getNumBytesPerSample(), _aacEncoder.getChannel(), _aacEncoder.getSampleFrequency(), _aacEncoder.getMultipleOfBuffer(), _aacEncoder.getBitRate(), _aacEncoder.getEncoderBufferSize(), numbSamplesInPeriod, _periodInBytes});

        return retVal;
    }

    /**
     * On a first call, or after the buffer has shut down, builds and starts a new FrameBuffer; if
     * one is still live it is only resumed, and the two flags are not applied again.
     */
    public void start(boolean logReadTimeouts, boolean dropFramesWhilePaused) {
        if (_tmpEncodedSamples == null) {
            throw new RuntimeException("Must call init before start.");
        }

        if (_frameBuffer != null && !_frameBuffer.isShutdown()) {
            _frameBuffer.resumeProcessing();
            return;
        }

        final FrameBuffer.Listener<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> listener = new FrameBuffer.Listener.Mixin<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata>() {

            @Override
            public boolean canEnque(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata val) {
                return val != null && val.data != null;
            }

            @Override
            public void onRead(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata samples, Callback<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> callback) {
                encodeAndCallListener(samples);
                callback.on(samples);
            }

            public void onFlush() {
                // The native encoder is closed before the listener hears of the flush.
                _aacEncoder.TatvikAACEncoderClose();
                _listener.onFlush();
            }
        };
        _frameBuffer = new FrameBuffer<>(100, 100L, listener);
        _frameBuffer.logReadTimeouts(logReadTimeouts);
        _frameBuffer.dropFramesWhilePaused(dropFramesWhilePaused);

        _frameBuffer.startup("TatvikAudioFrameEncoder");
    }

    /**
     * pause, resume and stop need start to have run, since the frame buffer is created there.
     */
    public void pause() {
        _frameBuffer.pauseProcessing();
    }

    public void resume() {
        _frameBuffer.resumeProcessing();
    }

    public void stop() {
        _frameBuffer.shutdown();
    }

    /**
     * Returns false without queuing when start has not run, when the chunk's channels, rate or
     * sample width differ from the encoder's, or when the push fails. Byte order is not checked
     * here since the reader swaps it; samples itself must be non-null because its format is read.
     */
    public boolean enque(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata samples) {
        if (_frameBuffer == null) {
            LOGGER.log(Level.WARNING, "Cannot push audio data to frame buffer because frame buffer is null.");
            return false;

        } else if (!canEncode(samples.fmt)) {
            LOGGER.log(Level.WARNING, "Cannot accept audio samples ({0}) because the format of the samples doesn''t match the configuration of the encoder " +
                            "({1} Hz, {2} bit, {3} channel, {4} bytes/frame, {5}-endian).",
                    new Object[]{samples.fmt, _aacEncoder.getSampleFrequency(), _aacEncoder.getNumBytesPerSample() * 8, _aacEncoder.getChannel(), _aacEncoder.getNumBytesPerSample(),
                            _aacEncoder.getEndianness().name().toLowerCase()});
            return false;

        } else if (!_frameBuffer.push(samples, Callback.noop)) {
            LOGGER.warning("Failed to push audio data to frame buffer; this should not happen!");
            return false;
        }

        return true;
    }

    /**
     * Built from the encoder's current rate and channels, so it reflects the config only after
     * init.
     */
    public byte[] getDecoderSpecInfo() { return _aacEncoder.TatvikAACEncoderGetDecoderSpecInfo(); }

    /**
     * With no frame buffer yet, this reports true, as do isShutdown and hasFlushed.
     */
    public boolean isShuttingDown() {
        return _frameBuffer == null ? true : _frameBuffer.isShuttingDown();
    }

    public boolean isShutdown() {
        return _frameBuffer == null ? true : _frameBuffer.isShutdown();
    }

    public boolean hasFlushed() {
        return _frameBuffer == null ? true : _frameBuffer.hasFlushed();
    }

    public int numbSamplesInPeriod() { return _numbSamplesInPeriod; }

    public int periodInBytes() { return _periodInBytes; }

    public int size() {
        return _frameBuffer == null ? 0 : _frameBuffer.size();
    }

    public int remainingCapacity() {
        return _frameBuffer == null ? 0 : _frameBuffer.remainingCapacity();
    }

    public double filledRatio() {
        return _frameBuffer == null ? 0 : _frameBuffer.filledRatio();
    }

    /**
     * Compares channels, the rate truncated to int and whole bytes per sample; for 16-bit input 16
     * / 8 = 2. A null format never matches.
     */
    private boolean canEncode(AudioFormat format) {
        if (format == null)
            return false;

        return format.getChannels() == _aacEncoder.getChannel() &&
                (int) format.getSampleRate() == _aacEncoder.getSampleFrequency() &&
                (format.getSampleSizeInBits() / 8) == _aacEncoder.getNumBytesPerSample();
    }

    private void encodeAndCallListener(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata samples) {
        if (_isDebug) printFullAudioDetails("incoming", samples);

        // A chunk whose byte order differs from the config is swapped first; if the swap fails the
        // whole chunk is dropped.
        if (samples.fmt.isBigEndian() != _outputIsBigEndian && !samples.swapEndianness()) {
            LOGGER.log(Level.WARNING, "Cannot use samples (at {0} ns) since cannot make them the proper endianness.", samples.elapsedNs);
            return;
        }

        // Shift the timestamp back by the portion of a frame still held in the buffer.
        long timestampInNs = samples.elapsedNs - (long) (_buffer.filledRatio() * _timeStepOfFrameSizeInNs);
        AudioFormat audioFormat = samples.fmt;
        // put takes the chunk's bytes into the carry buffer and returns each completed period as
        // its own array; the fill ratio above was read before this put. With 2048 of 4096 bytes
        // held and a 23.2 ms period, the first block is stamped 11.6 ms before the chunk's time.
        List<byte[]> boundedSamples = _buffer.put(samples.data);

        for(byte[] chunk : boundedSamples) {
            if (_isDebug) printFullAudioDetails("to be encoded", chunk, audioFormat, timestampInNs);

            // Each block is passed with the period as its size, and the whole output array as the
            // room for the frame.
            int amtEncoded = _aacEncoder.TativkAACEncoderEncode(chunk, _periodInBytes, _tmpEncodedSamples, _periodInBytes);

            // A non-positive result ends this chunk: later blocks from the same put are not
            // encoded.
            if (amtEncoded <= 0) {
                LOGGER.warning("Failed to encode samples since encoded sample are not positive size.");
                return;
            }

            // Copies only amtEncoded bytes, since the output array is overwritten by the next
            // encode.
            byte[] resizedEncodedSamples = PrimitiveUtils.deepCopyAmt(_tmpEncodedSamples, amtEncoded);
            PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata resizedEncodedCopy =
                    new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(resizedEncodedSamples, amtEncoded, timestampInNs, audioFormat);

            // The frame carries the input's AudioFormat, not one describing AAC.
            _listener.onEncode(resizedEncodedCopy);

            if (_isDebug) LOGGER.log(Level.SEVERE, "Encoded audio: encoded_buffer_size:{0}, frame_size(samples):{1}, frame_size(bytes):{2}",
                    new Object[] {amtEncoded, _numbSamplesInPeriod, _periodInBytes });

            // Each further block from the same chunk is stamped one period later.
            timestampInNs += _timeStepOfFrameSizeInNs;
        }
    }

    private static void printFullAudioDetails(String id, byte[] samples, AudioFormat format, long timestampInNs) {
        LOGGER.log(Level.INFO, "{0}::{1} bytes, {2}, at {3}", new Object[] { id, samples.length, format, timestampInNs });
    }

    private static void printFullAudioDetails(String id, MediaData.Packet.Audio.ByteArray samples) {
        LOGGER.log(Level.INFO, "{0}::{1} bytes, {2}, at {3}", new Object[] { id, samples.content().length, samples.audioFormat(), samples.timestampInNs() });
    }

    private static void printFullAudioDetails(String id, MediaData.Packet.Audio.EncodedByteArray samples) {
        LOGGER.log(Level.INFO, "{0}::{1} bytes, {2}, at {3} pts, {4} dts.",
                new Object[] { id, samples.content().length, samples.audioFormat(), samples.ptsInNs(), samples.dtsInNs() });
    }

    private static void printFullAudioDetails(String id, PrimitiveStruct.Chunk.ByteArr samples) {
        LOGGER.log(Level.INFO, "{0}::{1} bytes {2} ts in Ns.", new Object[] { id, samples.data.length, samples.elapsedNs });
    }
}
