/*
 * Owns one android.hardware.Camera: it opens the camera with JPEG settings, runs its preview,
 * takes a picture and decodes it to a Bitmap. Without a layout, the constructor opens the camera
 * at once. With a layout, it adds a SurfaceView, opens the camera on surfaceCreated and releases
 * it on surfaceDestroyed. The previewing flag gates takePicture and is reset by the picture
 * callback. A failed open releases the camera and retries up to two more times, 500 ms apart,
 * through a Handler that release clears.
 */
package com.belbebex.starrobot.mscability.facedetect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class FaceCamera {
    private Camera camera;
    private int cameraId;
    private SurfaceHolder surfaceHolder;
    /**
     * True only after startPreview succeeds; the picture callback clears it because the camera
     * stops its preview after taking a picture.
     */
    private boolean previewing;
    private onPictureTakeCallback callback;
    /**
     * Counts failed opens since the last success; both constructors and each successful open set
     * it back to 0.
     */
    private int retryCount = -1;
    private Handler retryHandler;

    public interface onPictureTakeCallback {
        void getBitmap(Bitmap bitmap);
    }

    public void setCallback(onPictureTakeCallback callback) {
        this.callback = callback;
    }

    /**
     * Removes a pending retry first, so that retry cannot reopen the camera after release; the
     * camera field is nulled, so a second call only clears the handler again.
     */
    public void release() {
        if (null != retryHandler) {
            retryHandler.removeCallbacksAndMessages(null);
        }
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    public FaceCamera(Context context, int cameraId) {
        previewing = false;
        this.cameraId = cameraId;
        retryCount = 0;
        openCamera();
    }

    public FaceCamera(Context context, FrameLayout frameLayout, int cameraId) {
        previewing = false;
        this.cameraId = cameraId;
        retryCount = 0;

        if (null != frameLayout) {
            SurfaceView surfaceView = new SurfaceView(context);
            // Index 0 makes the preview the first child, drawn beneath the layout's other
            // children.
            frameLayout.addView(surfaceView, 0);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    Log.e("FaceCamera", "Num of cameras " + Camera.getNumberOfCameras());
                    openCamera();
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    release();
                }
            });
        }
    }

    /**
     * Clears previewing and restarts preview, then hands the bitmap to the callback (null if
     * decoding failed), so a takePicture from the callback passes its check. Null bytes skip all
     * of this, so no callback fires and the caller's busy flag stays set.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            if (null != bytes) {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 1 decodes the picture at full resolution.
                    options.inSampleSize = 1;
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
                } catch (Exception e) {
                    Log.e("Camera", "拍照解析bitmap出错:" + e.getMessage());
                }
                previewing = false;
                startPreview();
                callback.getBitmap(bitmap);
            }
        }
    };

    /**
     * Binds the preview to the surface when one exists. A failure is logged and leaves previewing
     * false, so takePicture then throws.
     */
    private void startPreview() {
        try {
            if (null != surfaceHolder) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            Log.e("Camera", "Start preview failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Throws unless a camera is open and previewing; previewing stays false until the picture
     * callback restarts preview, before it hands on the bitmap.
     */
    public void takePicture() {
        if (null == camera) {
            throw new RuntimeException("Camera object is null!");
        }

        if (!previewing) {
            throw new RuntimeException("Current is not Previewing!");
        }
        camera.takePicture(null, null, pictureCallback);
    }


    private void openCamera() {
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setJpegQuality(100);

            // Only the front camera gets a chosen picture size; other ids keep the default.
            if (cameraId == CameraHelper.CAMERAID.CAMERA_FRONT) {
                // 1280 is the smallest width sought; findBestSize falls back to the widest size
                // when none reaches it.
                final Camera.Size size = findBestSize(parameters.getSupportedPictureSizes(), 1280);
                if (null != size) {
                    Log.d("FaceCamera", size.width + "," + size.height);
                    parameters.setPictureSize(size.width, size.height);
                }
            }
            camera.setParameters(parameters);
            startPreview();
            retryCount = 0;
        } catch (final Exception e) {
            // A camera opened before the failure is released, so the retry can open it again.
            release();
            // A retryCount of 0 or 1 schedules another attempt, giving three attempts in all; the
            // third failure only logs which camera failed.
            if (this.retryCount < 2) {
                this.retryCount++;
                // The Handler binds to the calling thread's Looper, so retries run on that thread;
                // release drops a retry still pending.
                retryHandler = new Handler();

                retryHandler.postDelayed(new Runnable() {
                    public void run() {
                        openCamera();
                    }
                }, 500L);
                Log.e("Camera", "init Camera failed retry times :" + this.retryCount);
                Log.e("Camera", "open camera failed :" + e.getMessage());
            } else if (cameraId == CameraHelper.CAMERAID.CAMERA_FRONT) {
                Log.e("FaceCamera", "exception_open_front_camera");
            } else {
                Log.e("FaceCamera", "exception_open_highlight_camera");
            }
            e.printStackTrace();
        }
    }

    /**
     * Sorts the caller's list in place by ascending width, then returns the first size whose width
     * is at least selSize, or the widest size when none is that wide; an empty list gives null.
     * Example: widths 640, 1920, 1280 sort to 640, 1280, 1920, so selSize 1280 returns the 1280
     * entry, and selSize 2000 returns 1920.
     */
    public Camera.Size findBestSize(List<Camera.Size> sizes, int selSize) {
        if (sizes.size() > 0) {
            Collections.sort(sizes, new CameraSizeComparator());
            Iterator<Camera.Size> iterator = sizes.iterator();

            Camera.Size size;
            do {
                if (!iterator.hasNext()) {
                    return sizes.get(sizes.size() - 1);
                }

                size = iterator.next();
            } while (size.width < selSize);

            return size;
        } else {
            return null;
        }
    }

    /**
     * Compares widths only, so sizes of equal width count as equal and the stable sort keeps their
     * original order.
     */
    public class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
