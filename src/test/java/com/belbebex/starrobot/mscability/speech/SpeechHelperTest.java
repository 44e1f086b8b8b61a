/*
 * Tests SpeechHelper, taken from getInstance and released after each test. Speaking writes
 * msc/tts.wav under external storage and then calls back with the text, while blank text, an empty
 * voicer or muted speech start nothing. Pausing holds the callback until resume, stopping cancels
 * it, and voicer, tone and speed are saved to shared preferences and shape the next utterance.
 */
package com.belbebex.starrobot.mscability.speech;

import static com.belbebex.starrobot.mscability.MscTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.belbebex.starrobot.mscability.MscTestSupport;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechHelperTest {
    private final String[] spoken = new String[1];
    private final File wav = new File(Environment.getExternalStorageDirectory(), "msc/tts.wav");
    private Context context;
    private SpeechHelper speech;

    @Before
    public void setUp() {
        context = MscTestSupport.init();
        speech = SpeechHelper.getInstance();
    }

    @After
    public void tearDown() {
        speech.release();
    }

    @Test
    public void speakCallsBackWithTheTextOnceTheWavIsWritten() throws Exception {
        speech.speak("你好", text -> spoken[0] = text);
        // isSpeaking turns true as soon as speak returns, before any looper work runs.
        assertTrue(speech.isSpeaking());
        assertTrue(waitUntil(() -> spoken[0] != null));
        assertEquals("你好", spoken[0]);
        assertFalse(speech.isSpeaking());
        // A WAV header is 44 bytes, so a longer file holds audio.
        assertTrue(wav.length() > 44);
    }

    @Test
    public void blankTextMutedSpeechAndEmptyVoicerAreDropped() {
        speech.speak("  ", text -> spoken[0] = text);
        speech.speak("你好", text -> spoken[0] = text, "");
        speech.setSpeechEnable(false);
        speech.speak("你好");
        assertFalse(speech.isSpeaking());
    }

    @Test
    public void pausedSpeechCompletesOnlyAfterResumeAndStoppedSpeechNever() throws Exception {
        speech.speak("一二三", text -> spoken[0] = text);
        speech.pauseSpeaking();
        // A condition that never holds makes waitUntil run the looper for the full five seconds,
        // so the paused utterance has every chance to finish and must not.
        assertFalse(waitUntil(() -> false));
        assertNull(spoken[0]);
        assertTrue(speech.isSpeaking());
        speech.resumeSpeaking();
        assertTrue(waitUntil(() -> spoken[0] != null));

        spoken[0] = null;
        speech.speak("四五六", text -> spoken[0] = text);
        // Both stop variants end speaking at once, and the five-second wait below shows that
        // neither callback ever comes.
        speech.stopSpeak(true);
        assertFalse(speech.isSpeaking());
        speech.speak("七八九", text -> spoken[0] = text, "xiaoyan");
        speech.stopSpeak();
        assertFalse(speech.isSpeaking());
        assertFalse(waitUntil(() -> spoken[0] != null));
    }

    @Test
    public void voiceSettingsAreStoredAndUsedByTheNextUtterance() throws Exception {
        speech.setVoicer("xiaofeng");
        speech.setTone("60");
        speech.setSpeed("100");
        SharedPreferences preferences = context.getSharedPreferences(SpeechHelper.PREFER_NAME, Context.MODE_PRIVATE);
        assertEquals("xiaofeng", preferences.getString("Informant", null));
        assertEquals("60", preferences.getString("tone", null));
        assertEquals("100", preferences.getString("soundVelocity", null));

        // The same ten characters give a longer file at speed 0 than at 100; each utterance
        // rewrites the file.
        long fast = wavLengthOf("一二三四五六七八九十");
        speech.setSpeed("0");
        assertTrue(wavLengthOf("一二三四五六七八九十") > fast);
    }

    private long wavLengthOf(String text) throws InterruptedException {
        spoken[0] = null;
        speech.speak(text, t -> spoken[0] = t);
        assertTrue(waitUntil(() -> spoken[0] != null));
        // Read after the callback, when the utterance's file is complete.
        return wav.length();
    }
}
