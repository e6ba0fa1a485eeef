/*
 * Enrolls users' recordings of a trigger phrase through one static SnsrSession that every instance
 * shares. initSession builds that session from the model file, adds a saved context file when
 * exactly one user is expected, and feeds it microphone audio through an energy-reporting wrapper.
 * start registers this object for the session's events and runs the session on a background
 * thread, and onEvent routes each event to a handler that drives the Ui with prompts, progress and
 * pass or fail results. When enrollment is done, the context is saved and the model stream is
 * written to the output path. initSession must come before start, and stop must run before start
 * can launch another thread.
 */
package com.veldenia.reference.enrollfragment;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.veldenia.speech.snsr.SnsrDataFormat;
import com.veldenia.speech.snsr.SnsrRC;
import com.veldenia.speech.snsr.SnsrSession;
import com.veldenia.speech.snsr.SnsrStream;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import static com.veldenia.speech.snsr.SnsrRC.OK;
import static com.veldenia.speech.snsr.SnsrRC.STOP;

class Enroll implements SnsrSession.Listener {
    private static final String TAG = "Enroll";
    private static final String ENROLL_VERSION = "1.0.0";
    private static final String EnrollSubDir = "/enroll/";
    private static final String TARGET = null;
    /**
     * Threshold on the session's "sample-count" value; the ^sample-count handler in start shows
     * the phrase prompt only once this is reached.
     */
    private static final double MIN_SAMPLES = 3200;

    // Context prompting
    private static final String[] PromptContext = {
            "set a timer.",
            "what time is it?",
            " what's the weather like today?"
    };
    /**
     * Static, so one session serves all instances; initSession on any instance releases and
     * replaces it for the others, and deleteUser acts on whichever session is current.
     */
    public static SnsrSession session = null;
    /**
     * Kept so stop can call onClose on it before joining the enrollment thread.
     */
    EnergyStream es;
    /**
     * Set true on setup and on each resume, and cleared once the prompt is shown, so the user is
     * prompted at most once per recording turn.
     */
    private boolean mShowPrompt = true;
    /**
     * Index into PromptContext, or -1 when the session asks for no context phrase.
     */
    private int mContextIndex = 0;
    String lang = "enUS";
    String contextFile = "context.snsr";
    private final Ui mUi;
    private final String mTriggerLabel;
    private final String mModelFile;
    private final File enrollDir;
    private final String mOutFile;
    private Thread mRecogThread;
    private SnsrStream mAudio;
    boolean deleting = false;


    public Enroll(Ui ui, Context context, String triggerLabel, String triggerModel, String outFile, String currentLang) {
        mUi = ui;
        // promptForPhrase turns the underscores back into spaces, e.g. "hello there" is stored as
        // "hello_there" and shown as "SAY: <hello there>".
        mTriggerLabel = triggerLabel.replace(" ", "_");
        mModelFile = triggerModel;
        enrollDir = getOutDir(context, currentLang);
        // Creates the language folder if it is missing, so the context and model files written
        // later have a place to go.
        enrollDir.mkdirs();
        mOutFile = outFile;
        lang = currentLang;
        // The context file is named after the output file, so every Enroll of one output file
        // (the list's and the enrolling one) shares it, e.g. "enUS-enrolled-all-context.snsr".
        contextFile = outFile.replace(".snsr", "-") + contextFile;
    }

    private void doEnroll() {

        // Parameterize the recognition
        session.setString("user", mTriggerLabel);
        // Runs on the enrollment thread started by start, and session.run blocks here until a
        // handler ends the run.
        session.setInt("ctx-enroll", 0);

        // Start recognition
        String exceptionMsg = "";
        try {
            // initSession normally sets mAudio already; this only builds and attaches a stream
            // when none exists.
            if (mAudio == null) {
                mAudio = setStream();
                session.setStream("->audio-pcm", mAudio);
            }
            // Opened on each run, because stop and onPause close this stream.
            mAudio.open();
            session.run();
        } catch (IOException e) {
            exceptionMsg = e.toString();
        } catch (OutOfMemoryError e) {
            exceptionMsg = e.toString();
        }

        // Log any error message
        if (!exceptionMsg.isEmpty()) {
            Log.e(TAG, exceptionMsg);
        }
    }

    /**
     * Static, so a caller can find the per-language folder, e.g. <files dir>/enroll/enUS/, without
     * building an Enroll.
     */
    static File getOutDir(Context context, String lang) {
        return new File(context.getFilesDir(),
                    EnrollSubDir + lang + "/");
    }

    private SnsrRC onAdapted(SnsrSession session) {
        Log.i(TAG, "+onAdapted");
        // Write context file to the enrollment directory
        session.save(SnsrDataFormat.RUNTIME, new File(getDirectory(), contextFile).getAbsolutePath());

        mUi.onAdapted();
        return OK;
    }


    private SnsrRC onDone(SnsrSession session) {
        Log.d(TAG, "+onDone");

        // After enroll is DONE, save the context file
        session.save(SnsrDataFormat.RUNTIME, new File(getDirectory(), contextFile).getAbsolutePath());

        // Logs the enrollment count of each user the session holds, once per user.
        session.forEach("user-iterator", new SnsrSession.Listener() {
            public SnsrRC onEvent(SnsrSession session, String name) {

                Log.i(TAG, "User " + session.getString("user") +
                        " has " + session.getInt("enrollment-count") + " enrollment recordings.");

                return OK;
            }
        });

        String outPath = getOutPath();

        Log.d(TAG, "onDone outPath: " + outPath);

        try {
            // The output path is the output file name inside the language folder; the file is
            // overwritten.
            SnsrStream out = SnsrStream.fromFileName(outPath, "w");
            out.copy(session.getStream("model-stream"));
            out.close();

            if (TARGET != null)
                saveEmbeddedModels(session, TARGET, "embedded-" + TARGET);

            Log.d(TAG, "-onDone");
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
        // The only handler that answers STOP; every other handler answers OK, INTERRUPTED or
        // ERROR.
        return STOP;
    }

    private SnsrRC onFail(SnsrSession session) {
        Log.i(TAG, "FAILED: " + session.getString("reason"));
        Log.i(TAG, "   FIX: " + session.getString("reason-guidance"));
        // Only the guidance text reaches the Ui; the raw reason is only logged.
        mUi.onFail(session.getString("reason-guidance"));
        return OK;
    }

    private SnsrRC onPass(SnsrSession session) {
        SnsrStream audioStream = session.getStream("audio-stream");
        double first = session.getDouble("audio-stream-first");
        double last = session.getDouble("audio-stream-last");
        // The cast truncates the difference before doubling, e.g. first 1000.0 and last 4200.5
        // give (long) 3200.5 = 3200, times 2 = 6400 bytes.
        long numBytes = (long) (last - first) * 2;
        byte[] wav_buff = new byte[(int) numBytes];
        try {
            SnsrStream stream = SnsrStream.fromBuffer(numBytes, numBytes);
            stream.copy(audioStream);
            stream.read(wav_buff);
            stream.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mUi.onPass();
        return OK;
    }

    private SnsrRC onPause(SnsrSession session) {
        // onResume reopens this stream, so the two events must alternate.
        mAudio.close();
        mUi.prompt("Wait");
        return OK;
    }

    private SnsrRC onProgress(SnsrSession session) {

        // Catch the edge case where we get a progress call
        // between interrupt() and close() of a stream.
        if (Thread.interrupted()) {
            return SnsrRC.INTERRUPTED;
        }

        // Get current progress and set progress bar
        mUi.onProgress(session.getDouble("percent-done"));
        return OK;
    }

    private SnsrRC onResume(SnsrSession session) {
        try {

            // Pick a context phrase to prompt with, if context is requested
           int addContext = session.getInt("add-context");
           if (addContext == 0) {
               // -1 makes promptForPhrase add no context phrase.
               mContextIndex = -1;
           } else {
               Random r = new Random();
               // Picks one of the three PromptContext entries, index 0 to 2.
               mContextIndex = r.nextInt(PromptContext.length);
           }
            // Re-arms the prompt, so the ^sample-count handler shows it again once enough samples
            // have come in.
            mShowPrompt = true;
            mAudio.open();
        } catch (Exception e) {
            Log.e(TAG, "Error resuming audio: " + e);
            return SnsrRC.ERROR;
        }

        Log.d(TAG, "open RC: " + mAudio.rC());
        return OK;
    }

    private void promptForPhrase() {
        // The phrase is wrapped in angle brackets, and a context phrase, if chosen, follows after
        // a space.
        String prompt = "SAY: <" + mTriggerLabel.replace("_", " ") + ">";
        if (mContextIndex >= 0)
            prompt += " " + PromptContext[mContextIndex];
        mUi.prompt(prompt);
    }

    private void saveEmbeddedModel(SnsrSession rec, String src, String dst) {
        SnsrStream out = SnsrStream.fromFileName(dst, "w");
        try {
            out.copy(rec.getStream(src));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        out.close();
        out.release();
        Log.i(TAG, "Wrote " + src + " to " + dst);
    }

    private void saveEmbeddedModels(SnsrSession rec, String target, String base) {
        // Loads the finished model into a second session so that setting "dsp-target" leaves the
        // enrolling session unchanged; the second session is released at the end even when loading
        // fails.
        SnsrSession embed = new SnsrSession();
        try {
            embed.load(rec.getStream("model-stream"));
            embed.setString("dsp-target", target);

            // With base "embedded-X" the three files are embedded-X-sch.h, embedded-X-sch.bin and
            // embedded-X-net.bin in the language folder.
            saveEmbeddedModel(embed, "dsp-header-stream", getPath(base + "-sch.h"));
            saveEmbeddedModel(embed, "dsp-search-stream", getPath(base + "-sch.bin"));
            saveEmbeddedModel(embed, "dsp-acmodel-stream", getPath(base + "-net.bin"));

        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        embed.release();
    }

    private SnsrStream setStream() {
        // The microphone stream is wrapped by EnergyStream, whose listener forwards each energy
        // value to the Ui, and the session reads the wrapper through fromProvider.
        SnsrStream s = SnsrStream.fromAudioDevice(MediaRecorder.AudioSource.MIC, SnsrStream.DEFAULT_SAMPLE_RATE);
        es = new EnergyStream(s);
        es.setEnergyEventListener(new EnergyStream.EnergyEventListener() {
            @Override
            public void onEnergyValue(int i) {
                mUi.onEnergyEvent(i);
            }
        });
        return SnsrStream.fromProvider(es);
    }

    public void deleteUser(String username, boolean deleteFile) {
        if (session != null) {
            Log.d(TAG, "session=" + session + " getDirectory()=" + getDirectory().toString() + " user=" + username);
            try {
                // Routes ^adapted and ^done to this object, so deleting a user can save the
                // context and write the model file through onAdapted and onDone.
                session.setHandler("^adapted", this);
                session.setHandler("^done", this);
                session.setString("delete-user", username);
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalArgumentException e) {
                // Ignored
            }

            // Save the context file if we're not deleting it completely; else, remove the context
            File f = new File(getDirectory(), contextFile);
            // With deleteFile true the context file is removed; otherwise the current session
            // state overwrites it.
            if (deleteFile) {
                f.delete();
            } else {
                session.save(SnsrDataFormat.RUNTIME, f.getAbsolutePath());
            }
        }
    }

    // Getter points to the enrollment files folder i.e.
    // <files dir>/enroll/<lang>/
    File getDirectory() {
        return enrollDir;
    }

    String getOutPath() {
        return getPath(mOutFile);
    }

    String getPath(String filename) {
        return new File(getDirectory(), filename).getAbsolutePath();
    }

    /**
     * Releases and replaces the shared session and its stream; IO errors are logged only, leaving
     * the session partly set up.
     */
    public void initSession(int numUsers) {
        if (session != null)
            session.release();
        session = new SnsrSession();

        try {
            mAudio = setStream();
            // Each call in the chain returns the session, so the model loads first and then must
            // report task type "enroll" and version 1.0.0.
            session.
                    load(mModelFile).
                    require("task-type", "enroll").
                    require("task-version", ENROLL_VERSION);

            File trigger = new File(getDirectory(), contextFile);
            // The saved context is reused only for exactly one user, e.g. numUsers 2 deletes the
            // file, so that session starts without it.
            if (trigger.exists() && (numUsers == 1)) {
                session.load(trigger.getAbsolutePath());
            } else {
                trigger.delete();
            }
            // The stream is attached here, so doEnroll does not build one for this session.
            session.setStream("->audio-pcm", mAudio);
            mShowPrompt = true;
        } catch (IOException e)           {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public SnsrRC onEvent(SnsrSession session, String event) {
        Log.i(TAG, "SNSR Event: " + event);
        // Each event name must also have been registered with setHandler in start or deleteUser to
        // reach this switch.
        switch (event) {
            case "^fail":
                return onFail(session);
            case "^pass":
                return onPass(session);
            case "^progress":
                return onProgress(session);
            case "^pause":
                return onPause(session);
            case "^resume":
                return onResume(session);
            case "^adapted":
                return onAdapted(session);
            case "^done":
                return onDone(session);
            default:
                // An unknown event is only logged and still answered with OK.
                Log.e(TAG, "Failed to implement handler for: " + event);
        }

        return OK;
    }

    /**
     * Handlers are set on each call, but a thread is only created when none is recorded; only stop
     * clears the recorded thread, so a second start without stop just re-registers handlers.
     */
    public synchronized void start() {
        // Setup automatic forwarding of events to handler
        session.setHandler("^fail", this);
        session.setHandler("^pass", this);
        session.setHandler("^progress", this);
        session.setHandler("^pause", this);
        session.setHandler("^resume", this);
        session.setHandler("^done", this);
        session.setHandler("^adapted", this);

        session.setHandler("^sample-count", new SnsrSession.Listener() {
            @Override
            public SnsrRC onEvent(SnsrSession rec, String event) {
                // Prompts once per turn, after the session's sample count reaches MIN_SAMPLES.
                if (mShowPrompt && rec.getDouble("sample-count") >= MIN_SAMPLES) {
                    promptForPhrase();
                    mShowPrompt = false;
                }
                return OK;
            }
        });

        // Start recognition  thread
        if (mRecogThread == null) {
            Log.d(TAG, "Starting enroll thread.");
            // Exceptions from doEnroll are printed here so they end only the thread, not the
            // caller.
            mRecogThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        doEnroll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mRecogThread.start();
        }
    }

    public synchronized void stop() throws IOException {
        // A thread that has already ended, as after a finished enrollment, is cleared and its
        // audio closed too.
        if (mRecogThread != null) {
            Log.d(TAG, "Stopping enroll thread.");
            // Sets the flag that onProgress tests, making the session's next progress event return
            // INTERRUPTED.
            mRecogThread.interrupt();

            try {
                if (es != null) {
                    es.onClose();
                }
                // Waits for doEnroll to return, so the audio is closed only after session.run has
                // finished with it.
                mRecogThread.join();
                Log.d(TAG, "Joined");
                mRecogThread = null;
                mAudio.close();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
