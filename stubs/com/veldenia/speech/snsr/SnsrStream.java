/*
 * Stand-in for the speech SDK's stream (see Snsr): every stream runs through a Provider, whether
 * it is a file, a memory buffer, the microphone (android.media.AudioRecord, 16-bit mono PCM) or
 * one the caller supplies. A negative provider result is an error and throws IOException. A stream
 * opens itself on first use; once closed it must be opened again explicitly.
 */
package com.veldenia.speech.snsr;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Each read or write first goes through ready, which opens a NEW stream and refuses a CLOSED one,
 * then through check, which stores OK, INTERRUPTED for -2 or ERROR in the code that rC returns.
 * copy pulls 4096-byte chunks from the other stream and stops at the first read of zero bytes, so
 * a file provider at end of file ends it. The memory provider ignores initialSize and grows its
 * array on each write up to maxSize, so a write past that limit stores and returns fewer bytes.
 * The microphone provider sleeps after each read until the wall clock catches up with the samples
 * delivered at the given rate.
 */
public class SnsrStream {
    public static final int DEFAULT_SAMPLE_RATE = 16000;

    public interface Provider {
        long onOpen();

        long onClose();

        long onRead(byte[] b);

        long onWrite(byte[] b);

        void onRelease();
    }

    private enum State { NEW, OPEN, CLOSED }

    private final Provider provider;
    private volatile State state = State.NEW;
    private SnsrRC rc = SnsrRC.OK;

    private SnsrStream(Provider provider) {
        this.provider = provider;
    }

    public static SnsrStream fromProvider(Provider provider) {
        return new SnsrStream(provider);
    }

    public static SnsrStream fromFileName(String path, String mode) {
        return new SnsrStream(new FileProvider(path, mode));
    }

    public static SnsrStream fromBuffer(long initialSize, long maxSize) {
        return new SnsrStream(new BufferProvider(new byte[0], maxSize));
    }

    static SnsrStream fromBytes(byte[] data) {
        return new SnsrStream(new BufferProvider(data, data.length));
    }

    public static SnsrStream fromAudioDevice(int audioSource, int sampleRate) {
        return new SnsrStream(new AudioProvider(audioSource, sampleRate));
    }

    public void open() throws IOException {
        if (state != State.OPEN) {
            check(provider.onOpen());
            state = State.OPEN;
        }
    }

    public long read(byte[] b) throws IOException {
        ready();
        return check(provider.onRead(b));
    }

    public long write(byte[] b) throws IOException {
        ready();
        return check(provider.onWrite(b));
    }

    /** Copies everything that can be read from the other stream into this one. */
    public long copy(SnsrStream from) throws IOException {
        byte[] buffer = new byte[4096];
        long total = 0;
        for (long n; (n = from.read(buffer)) > 0; total += n)
            write(n == buffer.length ? buffer : Arrays.copyOf(buffer, (int) n));
        return total;
    }

    public void close() {
        if (state == State.OPEN) {
            state = State.CLOSED;
            provider.onClose();
        }
    }

    public void release() {
        close();
        provider.onRelease();
    }

    public SnsrRC rC() {
        return rc;
    }

    private void ready() throws IOException {
        if (state == State.NEW)
            open();
        else if (state == State.CLOSED)
            throw new IOException("stream is closed");
    }

    private long check(long result) throws IOException {
        if (result >= 0) {
            rc = SnsrRC.OK;
            return result;
        }
        // EnergyStream, the app's provider, returns -2 for an interrupted read.
        rc = result == -2 ? SnsrRC.INTERRUPTED : SnsrRC.ERROR;
        throw new IOException("stream error " + result);
    }

    private static class FileProvider implements Provider {
        final String path;
        final String mode;
        InputStream in;
        OutputStream out;

        FileProvider(String path, String mode) {
            this.path = path;
            this.mode = mode;
        }

        public long onOpen() {
            try {
                if (mode.startsWith("w"))
                    out = new FileOutputStream(path);
                else
                    in = Snsr.open(path);
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        public long onRead(byte[] b) {
            try {
                int n = in == null ? -1 : in.read(b);
                return n < 0 ? 0 : n;
            } catch (IOException e) {
                return -1;
            }
        }

        public long onWrite(byte[] b) {
            try {
                if (out == null)
                    return -1;
                out.write(b);
                return b.length;
            } catch (IOException e) {
                return -1;
            }
        }

        public long onClose() {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        public void onRelease() {
        }
    }

    private static class BufferProvider implements Provider {
        final long max;
        byte[] data;
        int readPos;

        BufferProvider(byte[] data, long max) {
            this.data = data;
            this.max = max;
        }

        public long onOpen() {
            return 0;
        }

        public long onRead(byte[] b) {
            int n = Math.min(b.length, data.length - readPos);
            System.arraycopy(data, readPos, b, 0, n);
            readPos += n;
            return n;
        }

        public long onWrite(byte[] b) {
            int n = (int) Math.min(b.length, max - data.length);
            int old = data.length;
            data = Arrays.copyOf(data, old + n);
            System.arraycopy(b, 0, data, old, n);
            return n;
        }

        public long onClose() {
            return 0;
        }

        public void onRelease() {
            data = new byte[0];
        }
    }

    /** Reads the microphone; reads are paced to the sample rate, as a real device blocks. */
    private static class AudioProvider implements Provider {
        final int source;
        final int rate;
        volatile AudioRecord record;
        long startNanos;
        long samples;

        AudioProvider(int source, int rate) {
            this.source = source;
            this.rate = rate;
        }

        public long onOpen() {
            AudioRecord r = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, rate * 2);
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                return -1;
            }
            r.startRecording();
            startNanos = System.nanoTime();
            samples = 0;
            record = r;
            return 0;
        }

        public long onRead(byte[] b) {
            AudioRecord r = record;
            if (r == null)
                return -1;
            int n = r.read(b, 0, b.length);
            if (n < 0)
                return -1;
            samples += n / 2;
            long wait = (startNanos + samples * 1000000000L / rate - System.nanoTime()) / 1000000L;
            try {
                if (wait > 0)
                    Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -2;
            }
            return n;
        }

        public long onWrite(byte[] b) {
            return -1;
        }

        public long onClose() {
            AudioRecord r = record;
            record = null;
            if (r != null) {
                r.stop();
                r.release();
            }
            return 0;
        }

        public void onRelease() {
        }
    }
}
