/*
 * Stand-in for the speech SDK's recognizer session (see Snsr). Models are the stand-in's own plain
 * text, one "key=value" setting a line, "user.<name>=<recordings>" for each enrolled user.
 *
 * Recognition is plain: an utterance is a stretch of audio whose peak reaches LOUD, ended by
 * END_QUIET samples of quieter audio. A spotting model fires "^result" for each utterance. An
 * enrollment model (task-type "enroll") counts each utterance as one recording of the current
 * "user": "^pass", then "^pause" and "^resume" ("^resume" also when it starts); one shorter than MIN_UTTERANCE fires "^fail".
 * After "req-enroll" recordings it fires "^progress" up to 100 percent, "^adapted" and "^done",
 * and "model-stream" then holds a spotting model for the users with all their recordings.
 * "^sample-count" fires for every block of audio read. run() ends when the audio ends, the thread
 * is interrupted or a handler returns anything but OK.
 */
package com.veldenia.speech.snsr;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnsrSession {
    public interface Listener {
        SnsrRC onEvent(SnsrSession session, String name);
    }

    static final int LOUD = 4000;
    static final int END_QUIET = 4800;
    static final int MIN_UTTERANCE = 4800;
    static final int BLOCK_BYTES = 320;
    private static final String USER = "user.";

    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Integer> users = new LinkedHashMap<>();
    private final Map<String, Listener> handlers = new HashMap<>();
    private final Map<String, SnsrStream> streams = new HashMap<>();
    /** The user being enrolled, or the one forEach is visiting. */
    private String user;
    private byte[] utterance = new byte[0];

    public SnsrSession load(String path) throws IOException {
        try (InputStream in = Snsr.open(path)) {
            parse(in.readAllBytes());
        }
        return this;
    }

    public SnsrSession load(SnsrStream stream) throws IOException {
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (long n; (n = stream.read(buffer)) > 0; )
            model.write(buffer, 0, (int) n);
        parse(model.toByteArray());
        return this;
    }

    private synchronized void parse(byte[] model) {
        for (String line : new String(model, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0)
                continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.startsWith(USER))
                users.put(key.substring(USER.length()), Integer.parseInt(value));
            else
                values.put(key, value);
        }
    }

    public synchronized SnsrSession require(String key, String value) throws IOException {
        if (!value.equals(values.get(key)))
            throw new IOException("model " + key + " is " + values.get(key) + ", not " + value);
        return this;
    }

    public synchronized void setString(String key, String value) {
        if (key.equals("user")) {
            user = value;
            users.putIfAbsent(value, 0);
        } else if (key.equals("delete-user")) {
            users.remove(value);
        } else {
            values.put(key, value);
        }
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public synchronized String getString(String key) {
        return key.equals("user") ? user : values.get(key);
    }

    public synchronized int getInt(String key) {
        if (key.equals("enrollment-count"))
            return users.getOrDefault(user, 0);
        return (int) getDouble(key);
    }

    public synchronized double getDouble(String key) {
        String value = values.get(key);
        if (value == null)
            throw new IllegalArgumentException("no setting " + key);
        return Double.parseDouble(value);
    }

    public void setStream(String key, SnsrStream stream) {
        streams.put(key, stream);
    }

    public synchronized SnsrStream getStream(String key) {
        if (key.equals("audio-stream"))
            return SnsrStream.fromBytes(utterance);
        if (key.equals("model-stream")) {
            StringBuilder model = new StringBuilder("task-type=phrasespot\n");
            int required = values.containsKey("req-enroll") ? getInt("req-enroll") : 0;
            for (Map.Entry<String, Integer> u : users.entrySet())
                if (u.getValue() >= required)
                    model.append(USER).append(u.getKey()).append('=').append(u.getValue()).append('\n');
            return SnsrStream.fromBytes(model.toString().getBytes(StandardCharsets.UTF_8));
        }
        throw new IllegalArgumentException("no stream " + key);
    }

    public void setHandler(String event, Listener listener) {
        handlers.put(event, listener);
    }

    /** Calls the listener once per user, with "user" and "enrollment-count" answering for it. */
    public synchronized SnsrRC forEach(String iterator, Listener listener) {
        String current = user;
        try {
            for (String u : new ArrayList<>(users.keySet())) {
                user = u;
                SnsrRC rc = listener.onEvent(this, iterator);
                if (rc != SnsrRC.OK)
                    return rc;
            }
        } finally {
            user = current;
        }
        return SnsrRC.OK;
    }

    public synchronized SnsrRC save(SnsrDataFormat format, String path) {
        StringBuilder model = new StringBuilder();
        for (Map.Entry<String, String> v : values.entrySet())
            model.append(v.getKey()).append('=').append(v.getValue()).append('\n');
        for (Map.Entry<String, Integer> u : users.entrySet())
            model.append(USER).append(u.getKey()).append('=').append(u.getValue()).append('\n');
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(model.toString().getBytes(StandardCharsets.UTF_8));
            return SnsrRC.OK;
        } catch (IOException e) {
            return SnsrRC.ERROR;
        }
    }

    public SnsrRC run() {
        SnsrStream audio = streams.get("->audio-pcm");
        if (audio == null)
            return SnsrRC.ERROR;
        boolean enroll = "enroll".equals(getString("task-type"));
        byte[] block = new byte[BLOCK_BYTES];
        ByteArrayOutputStream speech = null;
        long position = 0, listened = 0, first = 0, quiet = 0;
        // An enrollment starts listening as it does after each recording: with "^resume".
        SnsrRC started = enroll ? fire("^resume") : SnsrRC.OK;
        if (started != SnsrRC.OK)
            return started;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int n = (int) audio.read(block);
                if (n <= 0)
                    return SnsrRC.OK;
                position += n / 2;
                listened += n / 2;
                setInt("sample-count", (int) listened);
                SnsrRC rc = fire("^sample-count");
                if (rc != SnsrRC.OK)
                    return rc;
                if (peak(block, n) >= LOUD) {
                    if (speech == null) {
                        speech = new ByteArrayOutputStream();
                        first = position - n / 2;
                    }
                    quiet = 0;
                } else if (speech != null) {
                    quiet += n / 2;
                }
                if (speech != null)
                    speech.write(block, 0, n);
                if (speech != null && quiet >= END_QUIET) {
                    byte[] spoken = speech.toByteArray();
                    speech = null;
                    rc = enroll ? recorded(Arrays.copyOf(spoken, spoken.length - (int) quiet * 2), first)
                            : fire("^result");
                    if (rc != SnsrRC.OK)
                        return rc;
                    listened = 0;
                }
            }
            return SnsrRC.INTERRUPTED;
        } catch (IOException e) {
            return audio.rC() == SnsrRC.INTERRUPTED ? SnsrRC.INTERRUPTED : SnsrRC.ERROR;
        }
    }

    private SnsrRC recorded(byte[] spoken, long first) {
        int samples = spoken.length / 2;
        if (samples < MIN_UTTERANCE) {
            setString("reason", "The recording was too short.");
            setString("reason-guidance", "Say the whole phrase, clearly and not too fast.");
            return fire("^fail");
        }
        int count;
        synchronized (this) {
            count = users.merge(user, 1, Integer::sum);
            utterance = spoken;
        }
        setInt("audio-stream-first", (int) first);
        setInt("audio-stream-last", (int) first + samples);
        SnsrRC rc = fire("^pass");
        if (rc != SnsrRC.OK)
            return rc;
        if (count < getInt("req-enroll")) {
            rc = fire("^pause");
            return rc != SnsrRC.OK ? rc : fire("^resume");
        }
        for (int percent = 25; percent <= 100; percent += 25) {
            setInt("percent-done", percent);
            rc = fire("^progress");
            if (rc != SnsrRC.OK)
                return rc;
        }
        rc = fire("^adapted");
        return rc != SnsrRC.OK ? rc : fire("^done");
    }

    private SnsrRC fire(String event) {
        Listener listener = handlers.get(event);
        return listener == null ? SnsrRC.OK : listener.onEvent(this, event);
    }

    private static int peak(byte[] pcm, int length) {
        int peak = 0;
        for (int i = 0; i + 1 < length; i += 2)
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        return peak;
    }

    public void release() {
        for (SnsrStream stream : streams.values())
            stream.release();
        streams.clear();
        handlers.clear();
    }
}
