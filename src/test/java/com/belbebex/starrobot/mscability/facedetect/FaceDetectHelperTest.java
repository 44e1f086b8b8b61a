/*
 * Tests FaceDetectHelper against a group in which setUp has already registered alice, collecting
 * every user id the detect listener reports. Single pictures go through startOfflineDetect and
 * deleteFace. The camera loop runs through startFaceDetect and must keep trying on a blank scene
 * or a failed identification until closeFaceDetect stops it.
 */
package com.belbebex.starrobot.mscability.facedetect;

import static com.belbebex.starrobot.mscability.MscTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belbebex.starrobot.mscability.MscTestSupport;
import com.belbebex.starrobot.mscability.StarMscAbility;
import com.belbebex.starrobot.mscability.MscTestSupport.Answer;
import com.belbebex.starrobot.mscability.camera.ShadowPictureCamera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectHelperTest {
    private final List<String> users = new ArrayList<>();
    private Context context;
    private FaceDetectHelper detect;

    @Before
    public void setUp() throws Exception {
        context = MscTestSupport.init();
        MscTestSupport.groupWith(context, "alice", MscTestSupport.alice());
        detect = new FaceDetectHelper(context);
        detect.setOnFaceDetectListener(users::add);
    }

    @Test
    public void offlineDetectIdentifiesAFoundFaceAndReportsABlankPicture() throws Exception {
        Answer answer = new Answer();
        detect.startOfflineDetect(MscTestSupport.alice(), answer);
        assertTrue(waitUntil(() -> !users.isEmpty()));
        assertEquals("alice", users.get(0));

        detect.startOfflineDetect(MscTestSupport.blank(), answer);
        // The reused Answer has not answered yet, because the alice run reported only through the
        // listener. The blank picture then fails with the helper's no-face message.
        assertFalse(answer.await());
        assertEquals("没有检测到人脸", answer.message);
    }

    @Test
    public void identifiesAGivenFaceAndFindsNobodyForAnother() throws Exception {
        // Each call reports through the detect listener, in the order of the calls: the registered
        // face gives "alice", and bob, never registered, gives an empty id.
        detect.deleteFace(MscTestSupport.alice());
        detect.deleteFace(MscTestSupport.bob());
        assertTrue(waitUntil(() -> users.size() == 2));
        assertEquals(List.of("alice", ""), users);
    }

    @Test
    public void theLoopFindsTheUserTheCameraSees() throws Exception {
        ShadowPictureCamera.setPicture(MscTestSupport.alice());
        detect.setFaceDetectMode(FaceDetectHelper.FACEDETECTMODE.FACEWAKEUP);
        detect.startFaceDetect();
        assertTrue(waitUntil(() -> !users.isEmpty()));
        assertEquals(List.of("alice"), users);
        detect.closeFaceDetect();
    }

    @Test
    public void theLoopKeepsAskingOnABlankSceneOrAFailedIdentifyUntilClosed() {
        ShadowPictureCamera.setPicture(MscTestSupport.blank());
        keepsAskingUntilClosed();

        ShadowPictureCamera.setPicture(MscTestSupport.alice());
        // The group no longer exists, so identification fails; a new helper is built after the
        // group change and run in the continuous mode.
        StarMscAbility.getInstance().setGroupID("no such group");
        detect = new FaceDetectHelper(context);
        detect.setFaceDetectMode(FaceDetectHelper.FACEDETECTMODE.RECOGNITIONCONTINUE);
        keepsAskingUntilClosed();
    }

    private void keepsAskingUntilClosed() {
        detect.startFaceDetect();
        // Runs 30 queued tasks one by one. Afterwards the looper still has work, showing that
        // another attempt is queued.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(users.isEmpty());
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());

        detect.closeFaceDetect();
        // After closing, one idle drains what is left and nothing is posted again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
