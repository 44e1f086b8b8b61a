/*
 * Holds process-wide settings for the speech SDK: an app id, a face group id and an Android
 * context, all reached through one lazily created instance. Each init method stores the context,
 * and initWithAppid also stores the app id. Both then start the SDK utility with "appid=" plus the
 * id, and throw IllegalArgumentException when that id is empty, so the id must be supplied first.
 * The face helpers read the group id through getGroupID, which throws until setGroupID has stored
 * a non-empty value.
 */
package com.belbebex.starrobot.mscability;

import android.content.Context;

import com.iflytek.cloud.SpeechUtility;
import com.belbebex.starrobot.mscability.util.StringUtils;

public class StarMscAbility {
    private String appId = "";
    private String groupId = "";
    private Context applicationContext;
    private static StarMscAbility instance;

    public interface onResultCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static StarMscAbility getInstance() {
        if (null == instance) {
            instance = new StarMscAbility();
        }
        return instance;
    }


    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setAppid(String appId) {
        this.appId = appId;
    }

    public void setGroupID(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupID() {
        if (StringUtils.isEmpty(groupId)) {
            throw new IllegalArgumentException("face groupId is null,please create frist");
        }
        return groupId;
    }

    public void initWithContext(Context context) {
        applicationContext = context;
        initUtility();
    }

    public void initWithAppid(Context context, String appid) {
        applicationContext = context;
        this.appId = appid;
        initUtility();
    }

    /**
     * Uses the app id stored by setAppid or initWithAppid and the context stored just before.
     */
    private void initUtility() {
        if (StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("msc appid is null");
        }
        SpeechUtility.createUtility(getApplicationContext(), "appid=" + appId);
    }
}
