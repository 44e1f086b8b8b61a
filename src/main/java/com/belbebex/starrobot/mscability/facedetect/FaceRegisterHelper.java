/*
 * Enrolls a face image for a user id with the IdentityVerifier, then adds that user to the face
 * group held by StarMscAbility. startRegister checks its inputs, starts an enroll session and
 * writes the bitmap as JPEG at quality 80. The result arrives at identityListener, which passes
 * results whose sst is enroll to parseEnrollResult. On ret 0 that method calls
 * FaceGroupHelper.addFace and relays its outcome; otherwise it reports an error. userId is kept in
 * a field between the two steps, so a second startRegister before the first result arrives changes
 * the id passed to addFace.
 */
package com.belbebex.starrobot.mscability.facedetect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.IdentityVerifier;
import com.iflytek.cloud.SpeechError;
import com.belbebex.starrobot.mscability.StarMscAbility;
import com.belbebex.starrobot.mscability.facegroup.FaceGroupHelper;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class FaceRegisterHelper {
    private IdentityVerifier verifier;
    private Context context;
    private String userId;
    private OnRegisterListener listener;

    public void setOnRegisterListener(OnRegisterListener listener) {
        this.listener = listener;
    }

    public FaceRegisterHelper(Context context) {
        this.context = context;
        verifier = IdentityVerifier.createVerifier(this.context, null);
    }

    public interface OnRegisterListener {
        void onSucceed();

        void onError(String error);
    }

    /**
     * An empty id or a null bitmap is only logged, with no listener call. Otherwise auth_id is set
     * to userId for the enroll session.
     */
    public void startRegister(String userId, Bitmap faceBitmap) {
        if (TextUtils.isEmpty(userId)) {
            Log.e("FaceRegisterHelper", "face userid is null");
            return;
        }
        if (faceBitmap == null) {
            Log.e("FaceRegisterHelper", "faceBitmap  is null");
            return;
        }


        this.userId = userId;

        verifier.setParameter("scenes", "ifr");
        verifier.setParameter("sst", "enroll");
        verifier.setParameter("auth_id", userId);
        verifier.startWorking(identityListener);

        // A failure while compressing or writing is only printed, with no listener call.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            faceBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] imageData = stream.toByteArray();
            verifier.writeData("ifr", "", imageData, 0, imageData.length);
            verifier.stopWrite("ifr");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty result does nothing. ret defaults to -1 when absent, so a result without ret
     * counts as a failure. getGroupID throws when no group is set, and the catch turns that into
     * onError.
     */
    private void parseEnrollResult(String result) {
        try {
            if (null != result && !"".equals(result)) {
                JSONObject jsonRoot = new JSONObject(result);
                if (null != jsonRoot) {
                    int ret = jsonRoot.optInt("ret", -1);
                    if (0 == ret) {
                        Log.e("FaceRegisterHelper", "parseEnroll onSucceed");
                        FaceGroupHelper groupHelper = new FaceGroupHelper(context);
                        // The group add runs only after enrollment has succeeded; its callback
                        // forwards the outcome to the listener.
                        groupHelper.addFace(userId, StarMscAbility.getInstance().getGroupID(),
                                new FaceGroupHelper.onResultCallback() {
                                    @Override
                                    public void onResult(boolean success, String error) {
                                        if (success) {
                                            listener.onSucceed();
                                        } else {
                                            listener.onError(error);
                                        }
                                    }
                                });
                    } else if (null != listener) {
                        listener.onError("parseEnroll error");
                    }

                }
            }
        } catch (Exception e) {
            Log.e("FaceRegisterHelper", "parseEnroll error" + e.getMessage());
            if (null != listener) {
                listener.onError("parseEnroll error" + e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Only results whose sst field is enroll are parsed; others are logged and ignored. An empty
     * result skips parsing, and an exception while parsing is only printed.
     */
    private IdentityListener identityListener = new IdentityListener() {
        @Override
        public void onResult(IdentityResult identityResult, boolean islast) {
            try {
                String result = identityResult.getResultString();
                Log.e("FaceRegisterHelper", "Group Operation Rlt:" + result);
                if (!"".equals(result)) {
                    JSONObject json = new JSONObject(result);
                    if (null != json) {
                        if ("enroll".equals(json.optString("sst"))) {
                            parseEnrollResult(result);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEvent(int eventType, int arg0, int arg1, Bundle bundle) {

        }

        // Every SDK error reaches the listener as the same fixed message; the detailed description
        // goes only to the log.
        @Override
        public void onError(SpeechError error) {
            Log.e("Group Register Error:", error.getErrorDescription());
            Log.e("FaceRegisterHelper", error.getErrorDescription());
            if (null != listener) {
                listener.onError("Register onError");
            }
        }
    };
}
