/*
 * Reads a WAV file with Java Sound, enqueues its PCM into an AudioFrameEncoder set for ADTS
 * output, and writes each encoded chunk the listener receives to the output file. Main waits on a
 * latch that onFlush opens, so the file is closed and the frame count printed only after the last
 * write.
 */
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AACEncoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AudioFrameEncoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.TatvikAACEncoder;
import com.obmevan.share.media.commons.PrimitiveStruct;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Encodes a 16-bit PCM WAV file to ADTS AAC: java -cp target/classes examples/EncodeWav.java IN.wav OUT.aac
 */
public class EncodeWav {
    public static void main(String[] args) throws Exception {
        AudioInputStream wav = AudioSystem.getAudioInputStream(new File(args[0]));
        AudioFormat fmt = wav.getFormat();
        AACEncoder.Config config = AACEncoder.Config.mkConfig(128, fmt);
        config.setOutputFormat(TatvikAACEncoder.FORMAT_ADTS);

        FileOutputStream out = new FileOutputStream(args[1]);
        AtomicInteger frames = new AtomicInteger();
        CountDownLatch flushed = new CountDownLatch(1);
        AudioFrameEncoder encoder = new AudioFrameEncoder(new AudioFrameEncoder.Listener.Mixin() {
            @Override
            public void onEncode(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata encodedData) {
                try {
                    out.write(encodedData.data);
                    frames.incrementAndGet();
                } catch (Exception e) {
                    // onEncode declares no checked exception, so a failed write is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFlush() {
                flushed.countDown();
            }
        });
        encoder.init(config, 1024);
        encoder.start(false, false);

        byte[] chunk = new byte[3000];
        long bytesRead = 0;
        for (int n; (n = wav.read(chunk)) > 0; bytesRead += n) {
            // This is the start time of the chunk, because bytesRead is only raised after the
            // body: for 16-bit stereo at 48000 Hz (4-byte frames), 6000 bytes read so far give
            // 6000 * 1e9 / 192000 = 31,250,000 ns.
            long elapsedNs = (long) (bytesRead * 1e9 / (fmt.getFrameSize() * fmt.getSampleRate()));
            // Waits in 5 ms steps until the encoder has room.
            while (encoder.remainingCapacity() == 0) {
                Thread.sleep(5);
            }
            // The clone is needed because the next read overwrites chunk; WithAudioMetadata copies
            // only when n is less than the array length.
            if (!encoder.enque(new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(chunk.clone(), n, elapsedNs, fmt))) {
                throw new IllegalArgumentException("Cannot encode " + fmt + ": 16-bit PCM, mono or stereo, is needed.");
            }
        }
        encoder.stop();
        flushed.await();
        out.close();

        StringBuilder hex = new StringBuilder();
        for (byte b : encoder.getDecoderSpecInfo()) hex.append(String.format("%02x", b));
        System.out.println(frames + " frames written to " + args[1] + "; decoder specific info: " + hex);
    }
}
