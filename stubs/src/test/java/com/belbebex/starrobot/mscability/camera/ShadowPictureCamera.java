package com.belbebex.starrobot.mscability.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device (a Robolectric shadow of android.hardware.Camera): takePicture
 * answers later on the main looper with the JPEG of the picture a caller set, like a camera
 * pointed at that scene. With none set it answers as Robolectric's own camera does. Opens can be
 * made to fail.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    private static Bitmap picture;
    private static int openFailures;

    @RealObject
    private Camera camera;

    public static void setPicture(Bitmap scene) {
        picture = scene;
    }

    /** The next count opens throw, as for a camera that another process holds. */
    public static void failOpens(int count) {
        openFailures = count;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (openFailures > 0) {
            openFailures--;
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Resetter
    public static void reset() {
        picture = null;
        openFailures = 0;
        clearCameraInfo();
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        if (picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        // With a picture set, the shutter and raw callbacks are never called here, unlike Android,
        // which calls each one that is not null.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        final byte[] bytes = stream.toByteArray();
        new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(bytes, camera));
    }
}
