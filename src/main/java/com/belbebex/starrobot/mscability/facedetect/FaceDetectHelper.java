/*
 * Runs a capture, detect and identify loop on the front camera and reports identified user ids to
 * a listener. startFaceDetect opens the camera, and its prepare hook posts a take-picture message.
 * Each bitmap is checked by the offline FaceDetector, its faces are outlined in red, and the
 * marked image is sent as JPEG to the IdentityVerifier for identification in the group held by
 * StarMscAbility. The result and the detect mode decide whether another picture is requested.
 * reportError always requests one, so failures retry. Picture requests and log lines all go
 * through one Handler.
 */
package com.belbebex.starrobot.mscability.facedetect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.IdentityVerifier;
import com.iflytek.cloud.SpeechError;
import com.belbebex.starrobot.mscability.StarMscAbility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectHelper {
    private CameraHelper cameraHelper;
    private FaceDetector faceDetector;
    private IdentityVerifier identityVerifier;
    private OnFaceDetectListener listener;
    private Context context;
    private List<Integer> faceIds = new ArrayList<>(3);
    private Bitmap bitmap;
    /**
     * One of the FACEDETECTMODE values; identityListener reads it after each result to decide
     * whether to capture again.
     */
    private int detectMode = 0;
    private int faceCount = 0;

    //人脸检测模式
    public interface FACEDETECTMODE {
        /**
         * In identityListener, an accepted candidate leads to another capture only in modes 2 and
         * 4; with no accepted candidate, every mode except 0 and 3 captures again.
         */
        int FACEWAKEUP = 0;
        int RECOGNITIONONCE = 1;
        int RECOGNITIONCONTINUE = 2;
        int DETECTONCE = 3;
        int DETECTCONTINUE = 4;
    }

    public interface OnFaceDetectListener {
        void onFaceDetectSuccess(String user);
    }

    public void setFaceDetectMode(int detectMode) {
        this.detectMode = detectMode;
    }

    /**
     * Builds the camera helper first; if creating the verifier or the detector throws, the error
     * is only printed and that field stays null.
     */
    public FaceDetectHelper(Context context) {
        this.context = context;
        initCamera();

        try {
            identityVerifier = IdentityVerifier.createVerifier(this.context, null);
            faceDetector = FaceDetector.createDetector(this.context, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCamera() {
        cameraHelper = new CameraHelper(context);
        // prepare fires right after the FaceCamera is built, so the first capture request follows
        // the camera opening.
        cameraHelper.setOnCameraPrepareListener(new CameraHelper.OnCameraPrepareListener() {
            @Override
            public void prepare() {
                postLogMessage("开始识别人脸");
                requestPicture();
            }
        });

        // A null bitmap is treated as an error, and reportError requests a new picture.
        cameraHelper.setGetBitmapListener(new CameraHelper.GetBitmapListener() {
            @Override
            public void getBitmap(Bitmap bitmap) {
                if (null == bitmap) {
                    reportError("没有发现图片");
                    return;
                }
                FaceDetectHelper.this.bitmap = bitmap;
                detectFaces();
            }
        });
    }

    /**
     * Goes through the handler, so takePicture runs later on the handler's thread instead of
     * inside the caller.
     */
    private void requestPicture() {
        handler.sendEmptyMessage(SENDTAKEPICTUREMESSAGE);
    }

    private void detectFaces() {
        postLogMessage("begin_face_detect");
        if (null == bitmap) {
            reportError("没有发现图片");
            return;
        }

        if (null == faceDetector) {
            reportError("本SDK不支持离线人脸检测");
            return;
        }

        // detectARGB returns the JSON read by both ParseResult and drawFaceRects. A JSONException
        // from drawFaceRects is only printed, so no new picture is requested in that case.
        String detectResult = faceDetector.detectARGB(bitmap);
        FaceRect[] faceRects = ParseResult.parseResult(detectResult);
        if (null == faceRects || faceRects.length == 0) {
            reportError("没有检测到人脸");
        } else {
            try {
                drawFaceRects(new JSONObject(detectResult));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detects faces on a bitmap supplied by the caller. The callback hears only failures; success
     * goes on to identification, whose result reaches OnFaceDetectListener. With no detector, the
     * image is submitted for identification unmarked.
     */
    public void startOfflineDetect(Bitmap bitmap, StarMscAbility.onResultCallback callback) {
        postLogMessage("开始离线检测人脸");
        if (null == bitmap) {
            callback.onResult(false, "没有发现图片");
            return;
        }

        this.bitmap = bitmap;

        if (null == faceDetector) {
            Log.e("FaceDetectHelper", "本SDK不支持离线人脸检测");
            submitForVerification();
            return;
        }

        try {
            String detectResult = faceDetector.detectARGB(this.bitmap);
            FaceRect[] faceRects = ParseResult.parseResult(detectResult);
            if (null == faceRects || faceRects.length == 0) {
                callback.onResult(false, "没有检测到人脸");
            } else {
                drawFaceRects(new JSONObject(detectResult));
            }
        } catch (Exception e) {
            callback.onResult(false, "离线检测人脸发生错误");
            e.printStackTrace();
        }
    }

    /**
     * Requires ret 0, then draws each face's position box onto an ARGB_8888 copy, truncating
     * coordinates to int. The stroke width is one hundredth of the longer side, e.g. 12.8 px for a
     * 1280×720 image. The copy then replaces bitmap before submission.
     */
    private void drawFaceRects(JSONObject json) throws JSONException {
        if (json.getInt("ret") != 0) {
            reportError("没有检测到人脸");
            return;
        }

        JSONArray array = json.getJSONArray("face");
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 100f);
        paint.setStyle(Paint.Style.STROKE);
        Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        int cnt = array.length();
        for (int i = 0; i < cnt; ++i) {
            float left = (float) array.getJSONObject(i).getJSONObject("position").getDouble("left");
            float top = (float) array.getJSONObject(i).getJSONObject("position").getDouble("top");
            float right = (float) array.getJSONObject(i).getJSONObject("position").getDouble("right");
            float bottom = (float) array.getJSONObject(i).getJSONObject("position").getDouble("bottom");
            canvas.drawRect(new Rect((int) left, (int) top, (int) right, (int) bottom), paint);
        }
        bitmap = bmp;
        submitForVerification();
    }

    /**
     * Submits faceBitmap for identification without detection and switches the mode to
     * RECOGNITIONONCE, so an accepted match does not trigger another capture.
     */
    public void deleteFace(Bitmap faceBitmap) {
        if (null == faceBitmap) {
            postLogMessage("face bitmap is null");
            return;
        }
        bitmap = faceBitmap;
        detectMode = FACEDETECTMODE.RECOGNITIONONCE;
        submitForVerification();
    }

    private void submitForVerification() {
        identityVerifier.setParameter("params", null);//清空参数
        identityVerifier.setParameter("scenes", "ifr");
        identityVerifier.setParameter("sst", "identify");
        // The session starts before the image is written; its results and errors arrive at
        // identityListener.
        identityVerifier.startWorking(identityListener);
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] imageData = stream.toByteArray();
            StringBuffer params = new StringBuffer();
            // The image goes as JPEG at quality 80. getGroupID throws when no group is set; the
            // catch then cancels the session that has started and reports the error.
            params.append("group_id=" + StarMscAbility.getInstance().getGroupID()).append(",topc=3");
            identityVerifier.writeData("ifr", params.toString()
                    , imageData, 0, imageData.length);
            identityVerifier.stopWrite("ifr");

        } catch (Exception e) {
            Log.e("FaceDetectHelper", "提交人脸数据出现异常：" + e.getMessage());
            e.printStackTrace();
            identityVerifier.cancel();
            reportError("提交人脸数据出现异常");
        }
    }

    /**
     * Checks for accepted candidates by substring first, then walks the candidates array; the last
     * candidate whose decision is accepted supplies the name. If both strings appear but no
     * candidate is accepted, the name stays empty and is still reported. Parse errors are only
     * printed, which stops the loop for that result.
     */
    private IdentityListener identityListener = new IdentityListener() {
        @Override
        public void onResult(IdentityResult identityResult, boolean islast) {
            try {
                String result = identityResult.getResultString();
                if (result.contains("candidates") && result.contains("accepted")) {
                    String name = "";

                    JSONObject json = new JSONObject(result);
                    JSONArray array = json.getJSONObject("ifv_result").getJSONArray("candidates");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject candidate = array.getJSONObject(i);
                        if ("accepted".equals(candidate.getString("decision"))) {
                            name = candidate.getString("user");
                        }
                    }

                    // In the continuous modes, another capture follows only when a listener is
                    // set.
                    if (null != listener) {
                        listener.onFaceDetectSuccess(name);
                        if (FACEDETECTMODE.RECOGNITIONCONTINUE == detectMode || FACEDETECTMODE.DETECTCONTINUE == detectMode) {
                            requestPicture();
                        }
                    }
                } else {
                    // Without an accepted candidate, an empty user is reported; modes other than
                    // FACEWAKEUP and DETECTONCE capture again.
                    if (null != listener) {
                        listener.onFaceDetectSuccess("");
                    }
                    if (FACEDETECTMODE.FACEWAKEUP != detectMode) {
                        if (FACEDETECTMODE.DETECTONCE != detectMode) {
                            requestPicture();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            // SDK errors go through reportError, so they also request another picture.
            reportError(speechError.getPlainDescription(true));
        }

        @Override
        public void onEvent(int eventType, int arg0, int arg1, Bundle bundle) {
        }
    };

    private void postLogMessage(String s) {
        Message logMsg = Message.obtain(handler, CHANGELOGMESSAGE, s);
        handler.sendMessage(logMsg);
    }

    private static final int CHANGELOGMESSAGE = 4097;
    private static final int SENDTAKEPICTUREMESSAGE = 4098;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs this helper,
     * which must have a Looper; picture requests and log messages run there in order.
     */
    @SuppressLint({"HandlerLeak"})
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case CHANGELOGMESSAGE:
                    String log = (String) message.obj;
                    if (null != listener) {
                        // Log lines are written only when a listener is set.
                        Log.d("FaceDetectHelper", log);
                    }
                    break;
                case SENDTAKEPICTUREMESSAGE: {
                    // The boolean result is ignored, so a refused capture (busy or no camera)
                    // leads to no further request.
                    cameraHelper.takePicture();

                    break;
                }
            }
        }
    };

    private void reportError(String error) {
        postLogMessage(error);
        requestPicture();
    }

    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the front camera with no preview layout; prepare then requests the first picture.
     */
    public void startFaceDetect() {
        cameraHelper.openCamera(CameraHelper.CAMERAID.CAMERA_FRONT);
    }

    /**
     * Destroying the detector means later detectFaces calls take the null-detector branch.
     */
    public void closeFaceDetect() {
        if (null != faceDetector) {
            faceDetector.destroy();
            faceDetector = null;
        }

        if (null != cameraHelper) {
            cameraHelper.closeCamera();
        }

        // Drops queued picture requests so that none reaches the closed camera.
        handler.removeCallbacksAndMessages(null);
    }
}
