/*
 * Checks StarMscAbility's setup paths. setAppid followed by initWithContext must leave the
 * services usable, shown by a group creation that succeeds, and an empty appid or group id must be
 * rejected with IllegalArgumentException.
 */
package com.belbebex.starrobot.mscability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belbebex.starrobot.mscability.MscTestSupport.Answer;
import com.belbebex.starrobot.mscability.facegroup.FaceGroupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarMscAbilityTest {
    @Test
    public void initWithContextCreatesTheUtilityThatTheServicesNeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StarMscAbility.getInstance().setAppid("5d8f3a21");
        StarMscAbility.getInstance().initWithContext(context);

        Answer created = new Answer();
        new FaceGroupHelper(context).createGroup(created);
        assertTrue(created.await());
    }

    @Test
    public void emptyAppidAndMissingGroupThrow() {
        Context context = RuntimeEnvironment.getApplication();
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> StarMscAbility.getInstance().initWithAppid(context, ""));
        // The message says null even though the appid passed is the empty string.
        assertEquals("msc appid is null", e.getMessage());

        // setGroupID accepts the empty id; the check happens only when getGroupID reads it back.
        StarMscAbility.getInstance().setGroupID("");
        assertThrows(IllegalArgumentException.class, () -> StarMscAbility.getInstance().getGroupID());
    }
}
