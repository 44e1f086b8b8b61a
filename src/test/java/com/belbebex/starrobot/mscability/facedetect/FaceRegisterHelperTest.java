/*
 * Registers alice into a fresh group, then shows that a picture without a face makes registration
 * fail.
 */
package com.belbebex.starrobot.mscability.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.belbebex.starrobot.mscability.MscTestSupport;
import com.belbebex.starrobot.mscability.MscTestSupport.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceRegisterHelperTest {
    @Test
    public void registersAFaceIntoTheGroupAndRejectsABlankPicture() throws Exception {
        Context context = MscTestSupport.init();
        // groupWith registers alice and asserts onSucceed.
        MscTestSupport.groupWith(context, "alice", MscTestSupport.alice());

        FaceRegisterHelper register = new FaceRegisterHelper(context);
        Answer registered = new Answer();
        register.setOnRegisterListener(registered);
        // The blank picture fails through onError, and the listener gets the helper's fixed text
        // "Register onError" rather than any reason from the service.
        register.startRegister("bob", MscTestSupport.blank());
        assertFalse(registered.await());
        assertEquals("Register onError", registered.message);
    }
}
