/*
 * Wraps an IdentityVerifier in five asynchronous face-group operations: create group, query
 * groups, delete group, add person and delete person. Each public method stores the caller's
 * callback in that operation's field, resets "params", sets "auth_id" and sends an "ipt" request
 * to an IdentityListener. The listener reports through the stored callback and then clears it, so
 * each callback fires at most once. A second request of the same kind made before the first
 * answers replaces the pending callback. Group and person deletion share one listener.
 */
package com.belbebex.starrobot.mscability.facegroup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.IdentityVerifier;
import com.iflytek.cloud.SpeechError;
import com.belbebex.starrobot.mscability.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸识别接口分装
 */
public class FaceGroupHelper {
    private final static String logTag=FaceGroupHelper.class.getSimpleName();

    private Context context;
    /**
     * One verifier serves every operation, so parameters set for one request are overwritten by
     * the next.
     */
    private IdentityVerifier verifier;

    /**
     * Pending callbacks, one per operation, set by the public methods and nulled by the listeners
     * after firing.
     */
    private onResultCallback createGroupCallback;
    private onResultCallback queryGroupsCallback;
    private onResultCallback deleteGroupCallback;
    private onResultCallback addFaceCallback;
    private onResultCallback deleteFaceCallback;

    /**
     * result is true on success. message carries the group id, the raw query result, a status
     * text, an empty string (addFace) or the error description, depending on the operation.
     */
    public interface onResultCallback{
        void onResult(boolean result,String message);
    }

    /**
     * 创建组事件回调
     */
    private IdentityListener createGroupListener =new IdentityListener() {
        public void onResult(IdentityResult result, boolean islast) {
            Log.d(logTag, result.getResultString());
            try {
                // Success requires a "group_id" in the reply. If it is missing or the reply is not
                // JSON, the exception is printed and the callback is neither called nor cleared.
                JSONObject resObj = new JSONObject(result.getResultString());
                String groupId = resObj.getString("group_id");
                if (null != createGroupCallback) {
                    createGroupCallback.onResult(true,groupId);
                    createGroupCallback = null;
                }
            } catch (JSONException e) {
               e.printStackTrace();
            }
            Log.d(logTag, "组创建成功");
        }

        public void onEvent(int eventType, int arg0, int arg1, Bundle bundle) {

        }

        public void onError(SpeechError error) {
            // The same plain description is logged and passed as the failure message.
            Log.d(logTag, error.getPlainDescription(true));
            if (null != createGroupCallback) {
                createGroupCallback.onResult(false,error.getPlainDescription(true));
                createGroupCallback = null;
            }
        }
    };

    /**
     * 查询回调事件
     */
    private IdentityListener queryGroupsListener=new IdentityListener() {
        public void onResult(IdentityResult result, boolean islast) {
            Log.d(logTag, result.getResultString());
            Log.e(logTag, "查询组成功");
            if (null != queryGroupsCallback) {
                // The raw result string is passed unparsed, so the caller must read the group list
                // from it.
                queryGroupsCallback.onResult(true,result.getResultString());
                queryGroupsCallback = null;
            }
        }

        public void onEvent(int eventType, int arg0, int arg1, Bundle bundle) {

        }

        public void onError(SpeechError error) {
            Log.d(logTag, error.getPlainDescription(true));
            if (null != queryGroupsCallback) {
                queryGroupsCallback.onResult(false, error.getPlainDescription(true));
                queryGroupsCallback = null;
            }
        }
    };

    /**
     * 添加组成员回调事件
     */
    private IdentityListener addFaceListener = new IdentityListener() {
        public void onResult(IdentityResult result, boolean islast) {
            Log.d(logTag, result.getResultString());
            try {
                JSONObject resObj = new JSONObject(result.getResultString());
                String groupId = resObj.getString("group_id");
                // Success is reported only when the reply carries a non-empty "group_id", and the
                // message is then empty.
                if (!StringUtils.isEmpty(groupId) && null != addFaceCallback) {
                    addFaceCallback.onResult(true, "");
                    addFaceCallback = null;
                }
            } catch (JSONException e) {
               e.printStackTrace();
            }

            Log.e(logTag, "加入组成功");
        }

        public void onEvent(int eventType, int arg0, int arg1, Bundle bundle) {

        }

        public void onError(SpeechError error) {
            Log.e(logTag, error.getPlainDescription(true));
            if (null != addFaceCallback) {
                addFaceCallback.onResult(false, error.getPlainDescription(true));
                addFaceCallback = null;
            }
        }
    };

    /**
     * 删除组或成员回调事件
     */
    private IdentityListener deleteListener = new IdentityListener() {
        public void onResult(IdentityResult result, boolean islast) {
            Log.d(logTag, result.getResultString());
            try {
                JSONObject resObj = new JSONObject(result.getResultString());
                Log.d(logTag, "resObj == " + resObj.toString());
                // A non-zero "ret" is turned into a SpeechError and routed through onError, so it
                // fails whichever delete is pending.
                int ret = resObj.getInt("ret");
                if (0 != ret) {
                    onError(new SpeechError(ret));
                    return;
                }

                // A reply containing the text "user" anywhere counts as a person deletion and goes
                // to deleteFaceCallback; any other successful reply completes deleteGroupCallback.
                // For example, {"ret":0,"user":"u1"} gives the message 删除组成员u1成功.
                if (result.getResultString().contains("user")) {
                    String user = resObj.getString("user");
                    Log.e(logTag, "删除组成员" + user + "成功");
                    if (null != deleteFaceCallback) {
                        deleteFaceCallback.onResult(true, "删除组成员" + user + "成功");
                        deleteFaceCallback = null;
                    }
                } else {
                    Log.e(logTag, "删除组成功");
                    if (null != deleteGroupCallback) {
                        deleteGroupCallback.onResult(true,"删除组成功");
                        deleteGroupCallback = null;
                    }

                }
            } catch (JSONException e) {
               e.printStackTrace();
            }
        }

        public void onEvent(int eventType, int arg0, int arg1, Bundle bundle) {

        }

        public void onError(SpeechError error) {
            Log.e(logTag, error.getPlainDescription(true));
            // Both delete callbacks are failed because this shared listener cannot tell which
            // request the error belongs to. If both are pending, both receive the same
            // description.
            if (null != deleteFaceCallback) {
                deleteFaceCallback.onResult(false, error.getPlainDescription(true));
                deleteFaceCallback = null;
            }

            if (null != deleteGroupCallback) {
                deleteGroupCallback.onResult(false,error.getPlainDescription(true));
                deleteGroupCallback = null;
            }

        }
    };

    /**
     * Every operation uses the verifier created here, with no init listener.
     */
    public FaceGroupHelper(final Context context) {
        this.context=context;
        // 创建IdentityVerifier对象
        verifier = IdentityVerifier.createVerifier(context, null);
    }

    /**
     * 创建组
     */
    public void createGroup(onResultCallback callback) {
        Log.e(logTag, "正在创建组...");
        this.createGroupCallback=callback;
        // 清空参数
        verifier.setParameter("params", null);
        // 设置会话场景
        verifier.setParameter("scenes", "ipt");
        // The timestamp serves as the requesting auth_id. A second timestamp, read a moment later,
        // is the group name, so the two may differ by a few milliseconds.
        String auth_id = System.currentTimeMillis() + "";
        // 设置用户id
        verifier.setParameter("auth_id", auth_id);
        StringBuffer param = new StringBuffer();
        param.append("auth_id=" + auth_id);
        param.append(",scope=group");
        String group_name = System.currentTimeMillis() + "";
        param.append(",group_name=" + group_name);
        // The new group's id comes back in the reply, and createGroupListener hands it to the
        // callback.
        verifier.execute("ipt", "add", param.toString(), createGroupListener);
    }

    /**
     * 查询组数量
     */
    public void queryGroups(onResultCallback callback) {
        Log.e(logTag, "正在查询组数量...");
        this.queryGroupsCallback=callback;
        verifier.setParameter("params", null);
        // The fixed auth_id "wer" is used with scope=appid, and unlike the other operations no
        // "scenes" is set here.
        verifier.setParameter("auth_id", "wer");
        StringBuffer param = new StringBuffer();
        param.append("scope=appid");
        Log.e(logTag, "queryGroups:" + param.toString());
        verifier.execute("ipt", "query", param.toString(), queryGroupsListener);
    }

    public void deleteGroup(String groupId,onResultCallback callback) {
        // An empty group id returns early without calling the callback, so the caller gets no
        // result at all.
        if(TextUtils.isEmpty(groupId)) {
            Log.d(logTag,"请填写groupId");
            return;
        }
        Log.d(logTag,"正在删除组...");
        this.deleteGroupCallback=callback;
        // 清空参数
        verifier.setParameter("params", null);
        // 设置会话场景
        verifier.setParameter("scenes", "ipt");
        // A fresh timestamp is the auth_id; the group to delete is named only by the group_id
        // parameter.
        String auth_id = (System.currentTimeMillis() + "");
        // 设置用户id
        verifier.setParameter("auth_id", auth_id);
        StringBuffer param = new StringBuffer();
        param.append("scope=group");
        param.append(",group_id=" + groupId);
        verifier.execute("ipt", "delete", param.toString(), deleteListener);
    }

    public void addFace(String authId,String groupId,onResultCallback callback){
        // An empty authId returns without calling the callback. groupId is not checked and is
        // appended as given, so a null becomes group_id=null.
        if(TextUtils.isEmpty(authId)){
            Log.e(logTag,"请输入userId");
            return;
        }
        Log.e(logTag, "正在添加人脸...");
        this.addFaceCallback=callback;
        // 清空参数
        verifier.setParameter("params", null);
        // 设置会话场景
        verifier.setParameter("scenes", "ipt");
        // 设置用户id
        verifier.setParameter("auth_id", authId);
        StringBuffer param = new StringBuffer();
        // authId is both the verifier's auth_id and the person added. For example, authId "u1"
        // with groupId "g1" sends auth_id=u1,scope=person,group_id=g1.
        param.append("auth_id=" + authId);
        param.append(",scope=person");
        param.append(",group_id=" + groupId);
        verifier.execute("ipt", "add", param.toString(), addFaceListener);
    }

    public void deleteFace(String authId,String groupId,onResultCallback callback) {
        // This is the same early return as addFace. The reply goes to deleteListener, which tells
        // it apart from a group deletion by the "user" text.
        if (TextUtils.isEmpty(authId)) {
            Log.e(logTag, "请输入userId");
            return;
        }
        Log.e(logTag, "正在删除人脸...");
        this.deleteFaceCallback = callback;
        // 清空参数
        verifier.setParameter("params", null);
        // 设置会话场景
        verifier.setParameter("scenes", "ipt");
        // 设置用户id
        verifier.setParameter("auth_id", authId);
        StringBuffer param = new StringBuffer();
        param.append("scope=person");
        param.append(",auth_id=" + authId);
        param.append(",group_id=" + groupId);
        verifier.execute("ipt", "delete", param.toString(), deleteListener);
    }


}
