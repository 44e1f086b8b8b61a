package com.iflytek.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Stand-in for the offline face detection engine of iFlytek's MSC SDK (not the vendor's code):
 * the face is the bounding box of the pixels whose colour differs from the picture's top-left
 * pixel, the background.
 */
public class FaceDetector {
    /** Largest channel difference still taken as background, so JPEG noise is no face. */
    private static final int TOLERANCE = 40;

    public static FaceDetector createDetector(Context context, String params) {
        return SpeechUtility.create(null, new FaceDetector());
    }

    public String detectARGB(Bitmap bitmap) {
        Rect face = findFace(bitmap);
        // Only one box, with a position and no landmarks, is ever put in the face array, which can
        // hold several. createDetector also ignores its context and params.
        String faces = face == null ? "" : "{\"position\":{\"left\":" + face.left + ",\"top\":" + face.top
                + ",\"right\":" + face.right + ",\"bottom\":" + face.bottom + "}}";
        return "{\"ret\":0,\"face\":[" + faces + "]}";
    }

    public void destroy() {
    }

    static Rect findFace(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Rect face = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (differs(pixels[y * width + x], pixels[0])) {
                    if (face == null) {
                        face = new Rect(x, y, x + 1, y + 1);
                    } else {
                        face.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return face;
    }

    private static boolean differs(int colour, int background) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((colour >> shift & 0xff) - (background >> shift & 0xff)) > TOLERANCE) {
                return true;
            }
        }
        return false;
    }
}
