/*
 * Wraps a FaceCamera and allows only one picture request at a time, reporting through two listener
 * hooks. openCamera records the camera id and, in one overload, a layout that will host a preview
 * surface. It then builds the FaceCamera, either at once or posted to the Handler of the
 * constructing thread, and the prepare listener fires afterwards. takePicture sets busy until the
 * camera's callback delivers a bitmap, which clears busy before passing the bitmap on. closeCamera
 * drops the camera, clears busy and removes pending posts, so openCamera can be called again.
 */
package com.belbebex.starrobot.mscability.facedetect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

public class CameraHelper {
    private Context context;
    private FrameLayout frameLayout;
    private int cameraId = CAMERAID.CAMERA_BACK;
    private GetBitmapListener bitmapListener;
    private OnCameraPrepareListener prepareListener;
    /**
     * True from a successful takePicture until the picture callback runs; while set, further
     * takePicture calls are refused.
     */
    private boolean busy;
    private FaceCamera faceCamera;
    /**
     * Created in the constructor with no Looper argument, so it posts to the constructing thread,
     * which must have a Looper.
     */
    private Handler handler;

    public interface OnCameraPrepareListener {
        void prepare();
    }

    public interface GetBitmapListener {
        void getBitmap(Bitmap bitmap);
    }

    public void setOnCameraPrepareListener(OnCameraPrepareListener listener) {
        this.prepareListener = listener;
    }

    public void setGetBitmapListener(GetBitmapListener listener) {
        this.bitmapListener = listener;
    }

    public CameraHelper(Context context) {
        busy = false;
        this.context = context;
        handler = new Handler();
    }


    /**
     * Refuses a null layout or a camera that is already held; the layout is kept for startCamera,
     * which adds the preview surface to it.
     */
    public void openCamera(FrameLayout frameLayout, int cameraId) {
        if (frameLayout == null) {
            Log.e("CameraHelper", "open camera failed: Surface frame view is null");
            return;
        }

        if (null != faceCamera) {
            Log.e("CameraHelper", "open camera failed: Camera in using, mast close before");
            return;
        }

        this.cameraId = cameraId;
        this.frameLayout = frameLayout;

        // Posting defers building the camera to the handler's thread, after this call has
        // returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startCamera();
            }
        });
    }

    /**
     * Builds the camera synchronously; a layout stored by an earlier call to the other overload is
     * still used, because closeCamera does not clear it.
     */
    public void openCamera(int cameraId) {
        if (null != faceCamera) {
            Log.e("CameraHelper", "open camera failed: Camera in using, mast close before");
            return;
        }
        this.cameraId = cameraId;
        startCamera();
    }

    private void startCamera() {
        try {
            if (null == frameLayout) {
                faceCamera = new FaceCamera(context, cameraId);
            } else {
                faceCamera = new FaceCamera(context, frameLayout, cameraId);
            }
            // busy is cleared before the listener runs, so the listener may call takePicture again
            // from inside the callback.
            faceCamera.setCallback(new FaceCamera.onPictureTakeCallback() {
                @Override
                public void getBitmap(Bitmap bitmap) {
                    busy = false;
                    bitmapListener.getBitmap(bitmap);
                }
            });
            // With a layout, FaceCamera opens the camera only once its surface exists, so prepare
            // can run before the camera is previewing.
            if (null != prepareListener) {
                prepareListener.prepare();
            }

            logCameraType();
        } catch (Exception e) {
            Log.e("CameraHelper", "初始化摄像头出现错误：" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void logCameraType() {
        if (cameraId == CAMERAID.CAMERA_FRONT) {
            Log.e("CameraHelper", "open_front_camera");
        } else {
            Log.e("CameraHelper", "open_highlight_camera");
        }
    }

    /**
     * With a layout, closing relies on the preview surface being destroyed, whose callback
     * releases the camera; without one, the camera is released directly. Either way faceCamera is
     * nulled, so openCamera passes its check afterwards.
     */
    public void closeCamera() {
        try {
            if (null != frameLayout) {
                frameLayout.removeAllViewsInLayout();
            } else if (null != faceCamera) {
                faceCamera.release();
            }
            faceCamera = null;
            busy = false;
            handler.removeCallbacksAndMessages(null);
            if (cameraId == CAMERAID.CAMERA_FRONT) {
                Log.e("CameraHelper", "close_front_camera");
            } else {
                Log.e("CameraHelper", "close_highlight_camera");
            }
        } catch (Exception e) {
            Log.e("CameraHelper", "关闭摄像机出现异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no camera is held, when a capture is pending, or when FaceCamera throws,
     * for example while it is not previewing. busy is set only after the call succeeds.
     */
    public boolean takePicture() {
        if (null == faceCamera) {
            Log.e("CameraHelper", "take picture failed: Camera is null");
            return false;
        }

        if (busy) {
            Log.e("CameraHelper", "take picture failed: Camera is in busy now");
            return false;
        }

        try {
            faceCamera.takePicture();
            busy = true;
        } catch (Exception e) {
            Log.e("CameraHelper", "take picture failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Ids passed through to Camera.open; any id other than CAMERA_FRONT is logged as the other
     * camera.
     */
    public interface CAMERAID {
        int CAMERA_FRONT = 0;
        int CAMERA_BACK = 1;
    }
}
