/*
 * Checks how ParseResult turns the detector's JSON into FaceRect objects.
 */
package com.belbebex.starrobot.mscability.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseResultTest {
    @Test
    public void parsesTheFaceBoxAndLandmarks() {
        FaceRect[] faces = ParseResult.parseResult("{\"ret\":0,\"face\":[{\"position\":{\"left\":10,\"top\":20,"
                + "\"right\":110,\"bottom\":140},\"landmark\":{\"left_eye\":{\"x\":40,\"y\":60}}}]}");
        // left, top, right and bottom map to the Rect in that order, and left_eye becomes the
        // first landmark.
        assertEquals(new Rect(10, 20, 110, 140), faces[0].rect);
        assertEquals(new Point(40, 60), faces[0].landmarks[0]);
    }

    @Test
    public void aFaceWithoutPositionStaysEmptyAndEmptyInputGivesNull() {
        FaceRect[] faces = ParseResult.parseResult("{\"ret\":0,\"face\":[{\"landmark\":{}}]}");
        // A face entry without a position still takes a slot in the array, left null, and an empty
        // string gives null rather than an empty array.
        assertEquals(1, faces.length);
        assertNull(faces[0]);
        assertNull(ParseResult.parseResult(""));
    }
}
