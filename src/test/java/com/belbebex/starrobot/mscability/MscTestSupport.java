/*
 * Shared helpers for the Robolectric tests. init does the caller's setup, and alice, bob and blank
 * draw 200x200 pictures with and without a face. waitUntil pumps the main looper, where the
 * helpers' answers are delivered. Answer takes any helper's callback and is awaited through
 * waitUntil, and groupWith chains group creation, setGroupID and registration so a test starts
 * with one enrolled face.
 */
package com.belbebex.starrobot.mscability;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.belbebex.starrobot.mscability.facedetect.FaceRegisterHelper;
import com.belbebex.starrobot.mscability.facegroup.FaceGroupHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the caller's initialisation, drawn faces, and waiting for answers.
 */
public class MscTestSupport {
    public static Context init() {
        Context context = RuntimeEnvironment.getApplication();
        StarMscAbility.getInstance().initWithAppid(context, "5d8f3a21");
        return context;
    }

    /**
     * Alice and bob differ in both skin colour and outline, round against square, so one can be
     * registered while the other stands for a stranger.
     */
    public static Bitmap alice() {
        return face(Color.rgb(240, 190, 130), true);
    }

    public static Bitmap bob() {
        return face(Color.rgb(40, 80, 160), false);
    }

    /** A white 200x200 picture with a face drawn in its middle, round or square. */
    public static Bitmap face(int skin, boolean round) {
        Bitmap bitmap = blank();
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(skin);
        if (round) {
            canvas.drawCircle(100, 100, 60, paint);
        } else {
            canvas.drawRect(40, 40, 160, 160, paint);
        }
        paint.setColor(Color.BLACK);
        canvas.drawCircle(78, 85, 8, paint);
        canvas.drawCircle(122, 85, 8, paint);
        // The mouth: a 40x7 black bar below the eyes.
        canvas.drawRect(80, 125, 120, 132, paint);
        return bitmap;
    }

    public static Bitmap blank() {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give the five seconds. The condition is checked once more on return,
        // so an answer arriving in the last round still counts.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Creates a group, sets it in StarMscAbility and registers the face in it, as a caller does. */
    public static String groupWith(Context context, String userId, Bitmap face) throws InterruptedException {
        // Each step asserts success, so a failed creation or registration fails the calling test
        // right there. createGroup's message is the new group id, which is both set in
        // StarMscAbility and returned.
        Answer created = new Answer();
        new FaceGroupHelper(context).createGroup(created);
        assertTrue(created.await());
        StarMscAbility.getInstance().setGroupID(created.message);
        Answer registered = new Answer();
        FaceRegisterHelper register = new FaceRegisterHelper(context);
        register.setOnRegisterListener(registered);
        register.startRegister(userId, face);
        assertTrue(registered.await());
        return created.message;
    }

    /** Takes whichever answer a helper gives: success and message. */
    public static class Answer implements FaceGroupHelper.onResultCallback, StarMscAbility.onResultCallback,
            FaceRegisterHelper.OnRegisterListener {
        /**
         * Boxed so that null means no answer yet. Neither field is ever cleared, so await on an
         * Answer that has already answered returns at once.
         */
        public Boolean success;
        public String message;

        @Override
        public void onResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        @Override
        public void onSucceed() {
            // Registration success carries no text, so the message is the empty string.
            onResult(true, "");
        }

        @Override
        public void onError(String error) {
            onResult(false, error);
        }

        /** Waits for the answer and tells whether it was a success. */
        public boolean await() throws InterruptedException {
            // Fails with "no answer" after five seconds of silence; otherwise unboxes the recorded
            // success.
            assertTrue("no answer", waitUntil(() -> success != null));
            return success;
        }
    }
}
