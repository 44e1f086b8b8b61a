package com.iflytek.cloud;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the speech synthesizer of iFlytek's MSC SDK (not the vendor's code): hands the
 * text to Debian's espeak-ng (Mandarin voice cmn), which writes the WAV to tts_audio_path.
 * speed, pitch and volume run from 0 to 100; an empty one keeps espeak-ng's default.
 */
public class SpeechSynthesizer {
    /** startSpeaking's answer when espeak-ng can't be started. */
    private static final int ERROR_ENGINE_NOT_INSTALLED = 21001;
    private static final int ERROR_SYNTHESIS = 20999;

    private final Map<String, String> params = new HashMap<>();
    private Process process;
    /** Counts the utterances started or stopped, so that a stopped one never completes. */
    private int utterance;
    private boolean paused;
    private Runnable heldCompletion;

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return SpeechUtility.create(listener, new SpeechSynthesizer());
    }

    /** The key "params" with null clears every parameter. */
    public boolean setParameter(String key, String value) {
        return SpeechUtility.setParameter(params, key, value);
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    /**
     * Only onCompleted is ever called on the listener here, whereas the SDK also reports
     * onSpeakBegin and buffer and speaking progress.
     */
    public int startSpeaking(final String text, final SynthesizerListener listener) {
        stopSpeaking();
        List<String> command = new ArrayList<>(List.of("espeak-ng", "-v", "cmn", "--stdin"));
        addScaled(command, "-s", "speed", 80, 450);
        addScaled(command, "-p", "pitch", 0, 99);
        addScaled(command, "-a", "volume", 0, 200);
        String path = params.get("tts_audio_path");
        if (path != null) {
            new File(path).getAbsoluteFile().getParentFile().mkdirs();
            command.add("-w");
            command.add(path);
        }
        final Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            return ERROR_ENGINE_NOT_INSTALLED;
        }
        process = started;
        final int id = ++utterance;
        new Thread(() -> {
            int exit;
            try {
                try (OutputStream in = started.getOutputStream()) {
                    in.write(text.getBytes(StandardCharsets.UTF_8));
                }
                started.getInputStream().readAllBytes();
                exit = started.waitFor();
            } catch (IOException | InterruptedException e) {
                exit = -1;
            }
            final int code = exit;
            SpeechUtility.post(() -> complete(id, code, listener));
        }).start();
        return 0;
    }

    private void complete(int id, int exit, SynthesizerListener listener) {
        if (id != utterance) {
            return;
        }
        if (paused) {
            heldCompletion = () -> complete(id, exit, listener);
            return;
        }
        process = null;
        listener.onCompleted(exit == 0 ? null : new SpeechError(ERROR_SYNTHESIS, "espeak-ng exited with " + exit));
    }

    private void addScaled(List<String> command, String option, String key, int min, int max) {
        try {
            int value = Integer.parseInt(params.get(key));
            command.add(option);
            command.add(String.valueOf(min + (max - min) * Math.max(0, Math.min(100, value)) / 100));
        } catch (NumberFormatException e) {
            // empty or unset: espeak-ng's default
        }
    }

    public void stopSpeaking() {
        if (process != null) {
            process.destroy();
            process = null;
        }
        utterance++;
        paused = false;
        heldCompletion = null;
    }

    /** A paused utterance completes only once it is resumed. */
    public void pauseSpeaking() {
        // Only a flag is set here: espeak-ng keeps running and onSpeakPaused is never called,
        // whereas the SDK pauses the speech and reports it.
        paused = process != null;
    }

    public void resumeSpeaking() {
        // onSpeakResumed is never called here, unlike the SDK.
        paused = false;
        if (heldCompletion != null) {
            SpeechUtility.post(heldCompletion);
            heldCompletion = null;
        }
    }

    public boolean isSpeaking() {
        return process != null;
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }
}
