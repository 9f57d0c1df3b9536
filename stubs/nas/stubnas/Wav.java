package stubnas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The bits of WAV the music stand-in needs: where a file's samples lie and how fast they play
 * (for durations and for streaming from a second), a header for a given sample count, and a plain
 * sine tone (the sample library's songs and the radio stations).
 */
final class Wav {

    /** Where the samples of a WAV file lie and how many bytes make one second. */
    static final class Layout {
        final long dataOffset;
        final long dataLength;
        final int sampleRate;
        final int channels;
        final int bitsPerSample;

        Layout(long dataOffset, long dataLength, int sampleRate, int channels, int bitsPerSample) {
            this.dataOffset = dataOffset;
            this.dataLength = dataLength;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitsPerSample = bitsPerSample;
        }

        long byteRate() {
            return (long) sampleRate * channels * bitsPerSample / 8;
        }

        long durationMs() {
            return byteRate() > 0 ? dataLength * 1000 / byteRate() : 0;
        }
    }

    private Wav() {
    }

    /**
     * The layout of a PCM WAV file, null when the file is no such file.
     */
    static Layout read(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
                return null;
            }
            int sampleRate = 0;
            int channels = 0;
            int bits = 0;
            byte[] chunk = new byte[8];
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = le(chunk, 4, 4);
                if ("fmt ".equals(id)) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    channels = (int) le(fmt, 2, 2);
                    sampleRate = (int) le(fmt, 4, 4);
                    bits = (int) le(fmt, 14, 2);
                    in.seek(in.getFilePointer() + size - 16 + (size & 1));
                } else if ("data".equals(id)) {
                    long length = Math.min(size, in.length() - in.getFilePointer());
                    return sampleRate > 0 ? new Layout(in.getFilePointer(), length, sampleRate, channels, bits) : null;
                } else {
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * A 44-byte PCM WAV header for dataLength bytes of samples.
     */
    static byte[] header(int sampleRate, int channels, int bitsPerSample, long dataLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int blockAlign = channels * bitsPerSample / 8;
        ascii(out, "RIFF");
        put(out, 36 + dataLength, 4);
        ascii(out, "WAVE");
        ascii(out, "fmt ");
        put(out, 16, 4);
        put(out, 1, 2);
        put(out, channels, 2);
        put(out, sampleRate, 4);
        put(out, (long) sampleRate * blockAlign, 4);
        put(out, blockAlign, 2);
        put(out, bitsPerSample, 2);
        ascii(out, "data");
        put(out, dataLength, 4);
        return out.toByteArray();
    }

    /**
     * A whole WAV file: a mono 16-bit sine tone of this pitch and length at 8000 samples a second,
     * fading in and out.
     */
    static byte[] tone(double hz, double seconds) {
        int sampleRate = 8000;
        int samples = (int) (seconds * sampleRate);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        byte[] header = header(sampleRate, 1, 16, samples * 2L);
        out.write(header, 0, header.length);
        int fade = sampleRate / 20;
        for (int i = 0; i < samples; i++) {
            double gain = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            put(out, (short) (Math.sin(2 * Math.PI * hz * i / sampleRate) * 8000 * gain), 2);
        }
        return out.toByteArray();
    }

    private static long le(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    private static void put(ByteArrayOutputStream out, long value, int count) {
        for (int i = 0; i < count; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        for (int i = 0; i < text.length(); i++) {
            out.write(text.charAt(i));
        }
    }
}
