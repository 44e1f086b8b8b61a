/*
 * Holds one detected face: a face rectangle, a bounding rectangle and landmark points; toString
 * prints only rect.
 */
package com.belbebex.starrobot.mscability.facedetect;

import android.graphics.Point;
import android.graphics.Rect;

public class FaceRect {
    // 人脸框
    Rect rect = new Rect();
    // 人脸bounding box
    Rect boundingRect = new Rect();
    // 人脸面部关键点
    Point[] landmarks;

    @Override
    public String toString() {
        return rect.toString();
    }
}
