/*
 * Drives CameraHelper against Robolectric's camera shadows, with ShadowPictureCamera returning
 * alice for every picture. The tests check that a second open is ignored, that only one picture
 * may be pending, that a close cancels a pending retry of a failed open, that a layout-bound
 * camera waits for its surface, and how findBestSize picks a size.
 */
package com.belbebex.starrobot.mscability.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.belbebex.starrobot.mscability.MscTestSupport;
import com.belbebex.starrobot.mscability.camera.ShadowPictureCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    private final List<Bitmap> pictures = new ArrayList<>();
    private Context context;
    private CameraHelper camera;

    @Before
    public void setUp() {
        context = MscTestSupport.init();
        ShadowPictureCamera.setPicture(MscTestSupport.alice());
        camera = new CameraHelper(context);
        camera.setGetBitmapListener(pictures::add);
    }

    @Test
    public void takesOnePictureAtATimeUntilClosed() {
        camera.openCamera(0);
        camera.openCamera(1);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        camera.setGetBitmapListener(bitmap -> {
            pictures.add(bitmap);
            // Taking a picture from inside the first delivery must succeed, so the helper is free
            // again by the time it hands over a bitmap.
            if (pictures.size() == 1) {
                assertTrue(camera.takePicture());
            }
        });
        assertTrue(camera.takePicture());
        // A second request while the first is still pending is refused.
        assertFalse(camera.takePicture());
        // Deliveries are posted to the main looper, so nothing arrives before this idle; 200 is
        // alice's width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pictures.size());
        assertEquals(200, pictures.get(0).getWidth());

        camera.closeCamera();
        assertFalse(camera.takePicture());
    }

    @Test
    public void aCloseBeforeTheRetryKeepsThatCameraShut() {
        // The next open fails. Waiting a second afterwards shows whether a delayed retry of camera
        // 1 still ran: had it run after the close, the last opened id would be 1, not 0.
        ShadowPictureCamera.failOpens(1);
        camera.openCamera(1);
        camera.closeCamera();
        camera.openCamera(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        camera.closeCamera();
    }

    @Test
    public void withALayoutTheCameraOpensOnceTheSurfaceIsCreated() {
        FrameLayout layout = new FrameLayout(context);
        camera.openCamera(layout, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView view = (SurfaceView) layout.getChildAt(0);
        // The view exists, but the camera is not open until its surface is created, so no picture
        // can be taken yet.
        assertFalse(camera.takePicture());

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder never creates its surface on its own, so its callbacks are fired by
        // hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(camera.takePicture());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pictures.size());

        camera.closeCamera();
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void findBestSizeTakesTheFirstWideEnoughOrTheWidest() {
        // Opened only because Camera.Size is an inner class that needs a Camera instance to be
        // created.
        Camera device = Camera.open(0);
        FaceCamera faceCamera = new FaceCamera(context, 0);
        List<Camera.Size> sizes = new ArrayList<>(List.of(device.new Size(640, 480), device.new Size(1280, 720),
                device.new Size(1920, 1080), device.new Size(1280, 960)));
        // 1280x720 is the first size at least 1280 wide, so it wins over the later 1280x960. With
        // no such size, as in the next list, the widest, 960x720, is taken, and an empty list
        // gives null.
        assertEquals(720, faceCamera.findBestSize(sizes, 1280).height);
        sizes = new ArrayList<>(List.of(device.new Size(640, 480), device.new Size(960, 720)));
        assertEquals(960, faceCamera.findBestSize(sizes, 1280).width);
        assertNull(faceCamera.findBestSize(new ArrayList<>(), 1280));
    }
}
