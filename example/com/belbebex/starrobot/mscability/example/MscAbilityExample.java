/*
 * Runs one session end to end under Robolectric: initialise, create a face group and set its id,
 * register a drawn face as "xiaoming", identify the same picture offline, then speak a greeting
 * and report the WAV file. Every step answers through a callback that writes the single slot
 * answer. awaitAnswer clears that slot and pumps the main looper until the next answer lands, so
 * the steps must run strictly one after another.
 */
package com.belbebex.starrobot.mscability.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;

import com.belbebex.starrobot.mscability.StarMscAbility;
import com.belbebex.starrobot.mscability.facedetect.FaceDetectHelper;
import com.belbebex.starrobot.mscability.facedetect.FaceRegisterHelper;
import com.belbebex.starrobot.mscability.facegroup.FaceGroupHelper;
import com.belbebex.starrobot.mscability.speech.SpeechHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The robot app's part, with Robolectric as the host: initialise, create a face group, register a
 * face, identify it and greet the user found. Run alone: mvn -B test -Dtest=MscAbilityExample
 */
@RunWith(RobolectricTestRunner.class)
public class MscAbilityExample {
    /**
     * The one slot every callback writes. It holds only the latest answer, so each step must be
     * awaited before the next request is made.
     */
    private final String[] answer = new String[1];

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        StarMscAbility.getInstance().initWithAppid(context, "5d8f3a21");

        // Only the group id is kept. awaitAnswer returns it, and it stays in the slot for the next
        // line because nothing writes there in between.
        new FaceGroupHelper(context).createGroup((success, groupId) -> answer[0] = groupId);
        System.out.println("group id: " + awaitAnswer());
        StarMscAbility.getInstance().setGroupID(answer[0]);

        // A 320x240 white picture with a skin-coloured disc of radius 70 centred at (160,120),
        // spanning x 90 to 230 and y 50 to 190, plus two black eyes. The same bitmap is used to
        // register and to identify.
        Bitmap face = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(face);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 180, 140));
        canvas.drawCircle(160, 120, 70, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(135, 105, 9, paint);
        canvas.drawCircle(185, 105, 9, paint);
        FaceRegisterHelper register = new FaceRegisterHelper(context);
        register.setOnRegisterListener(new FaceRegisterHelper.OnRegisterListener() {
            @Override
            public void onSucceed() {
                answer[0] = "succeeded";
            }

            @Override
            public void onError(String error) {
                answer[0] = "failed: " + error;
            }
        });
        register.startRegister("xiaoming", face);
        System.out.println("registration: " + awaitAnswer());

        FaceDetectHelper detect = new FaceDetectHelper(context);
        // Whichever listener answers fills the slot: the identified user id, or the failure
        // message prefixed with "not found: ".
        detect.setOnFaceDetectListener(user -> answer[0] = user);
        detect.startOfflineDetect(face, (success, message) -> answer[0] = "not found: " + message);
        String user = awaitAnswer();
        System.out.println("user found: " + user);

        SpeechHelper.getInstance().speak("你好，" + user, text -> answer[0] = text);
        System.out.println("spoken: " + awaitAnswer());
        File wav = new File(Environment.getExternalStorageDirectory(), "msc/tts.wav");
        System.out.println("wav: " + wav + " (" + wav.length() + " bytes)");
        SpeechHelper.getInstance().release();
    }

    /** Runs the main looper, where the answers come, until one arrives. */
    private String awaitAnswer() throws InterruptedException {
        // Clearing after the request loses nothing, because answers arrive only when the loop
        // below idles the main looper.
        answer[0] = null;
        // At most 500 rounds of 20 ms, about ten seconds; on timeout the method returns null.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer[0];
    }
}
