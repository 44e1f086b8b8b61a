/*
 * Runs FaceGroupHelper's whole group cycle and its failures: create, query, add a member, delete
 * the member and delete the group. Each step is answered through an Answer whose message carries
 * the result.
 */
package com.belbebex.starrobot.mscability.facegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbebex.starrobot.mscability.MscTestSupport;
import com.belbebex.starrobot.mscability.MscTestSupport.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceGroupHelperTest {
    @Test
    public void createQueryAddAndDelete() throws Exception {
        FaceGroupHelper groups = new FaceGroupHelper(MscTestSupport.init());
        Answer created = new Answer();
        groups.createGroup(created);
        assertTrue(created.await());
        // createGroup's message is the new group's id, which the later calls use.
        String groupId = created.message;

        Answer queried = new Answer();
        groups.queryGroups(queried);
        assertTrue(queried.await());
        // queryGroups hands back the raw JSON, so the new id is looked for as a quoted group_id
        // field.
        assertTrue(queried.message.contains("\"group_id\":\"" + groupId + "\""));

        Answer added = new Answer();
        groups.addFace("alice", groupId, added);
        assertTrue(added.await());

        Answer deleted = new Answer();
        groups.deleteFace("alice", groupId, deleted);
        assertTrue(deleted.await());
        // Success messages are the helper's own text, with the member's id built into the member
        // deletion message.
        assertEquals("删除组成员alice成功", deleted.message);

        Answer deletedGroup = new Answer();
        groups.deleteGroup(groupId, deletedGroup);
        assertTrue(deletedGroup.await());
        assertEquals("删除组成功", deletedGroup.message);
    }

    @Test
    public void anUnknownGroupOrMemberFails() throws Exception {
        FaceGroupHelper groups = new FaceGroupHelper(MscTestSupport.init());
        Answer added = new Answer();
        groups.addFace("alice", "no-such-group", added);
        assertFalse(added.await());

        Answer deletedGroup = new Answer();
        groups.deleteGroup("no-such-group", deletedGroup);
        assertFalse(deletedGroup.await());

        Answer created = new Answer();
        groups.createGroup(created);
        // Awaited without an assert: the group only needs to exist so that the deletion fails
        // because of the member, not the group.
        created.await();
        Answer deleted = new Answer();
        groups.deleteFace("nobody", created.message, deleted);
        assertFalse(deleted.await());
    }
}
