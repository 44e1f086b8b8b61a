/*
 * Lazily created singleton in front of the TTS client. Its constructor takes the TTS singleton,
 * registers itself as TTS's error listener and initialises synthesis from the app's voice-setting
 * preferences. speak calls are dropped silently when the text is blank, speech is disabled or no
 * client exists. release tears the client down and clears the singleton, so the next getInstance
 * builds a new helper.
 */
package com.belbebex.starrobot.mscability.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.belbebex.starrobot.mscability.StarMscAbility;
import com.belbebex.starrobot.mscability.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音播报
 */

public class SpeechHelper implements TTS.OnSpeakListener {
    /**
     * 首选项名称
     */
    public static final String PREFER_NAME = "com.iflytek.robot.voicesetting";

    /**
     * 语音合成客户端
     */
    private TTS tts;

    /**
     * When false, every speak overload does nothing, while stop, pause and resume still act.
     */
    private boolean speechEnabled=true;

    private static SpeechHelper instance;

    public void setSpeechEnable(boolean enable){
        speechEnabled=enable;
    }

    /**
     * Not synchronized. The first call must come once StarMscAbility can supply an application
     * context, since the constructor reads it.
     */
    public static SpeechHelper getInstance(){
        if(null==instance){
            instance=new SpeechHelper();
        }

        return instance;
    }

    /**
     * 播报
     */
    public void speak(String s) {
        Log.d("SpeechHelper","speak:" +s);
        // When a request is dropped here or in the other overloads, no callback is ever called.
        if (tts != null && StringUtils.isNotBlank(s) && speechEnabled) {
            tts.speak(s);
        }
    }

    public void speak(String s, TTS.onSpeakCallback callback,String voicerName) {
        // This overload also needs a non-empty voicer name, or nothing is spoken.
        if (tts != null && StringUtils.isNotBlank(s) && speechEnabled && !TextUtils.isEmpty(voicerName)) {
            tts.speak(s, callback,voicerName);
        }
    }

    public void speak(String s, TTS.onSpeakCallback callback) {
        Log.d("SpeechHelper","speak:" +s);
        if (tts != null && StringUtils.isNotBlank(s) && speechEnabled) {
            tts.speak(s,callback);
        }
    }

    /**
     * 释放
     */
    public void release() {
        if (null != tts) {
            tts.stopSpeaking();
            tts.release();
        }

        // TTS.getInstance keeps its own instance, so a rebuilt helper reuses the released TTS
        // object, and its initSpeakPar creates a new synthesizer.
        listeners.clear();
        instance=null;
    }

    public void stopSpeak() {
        if (tts != null) {
            tts.stopSpeaking();
        }
    }

    public void stopSpeak(boolean isRemoveCallback) {
        // Dropping the pending callback first means the interrupted utterance's onSpeak cannot run
        // later.
        if (isRemoveCallback) {
            tts.removeCallbacks();
        }
        if (tts != null) {
            tts.stopSpeaking();
        }
    }

    public void resumeSpeaking() {
        if (null != tts)
            tts.resumeSpeaking();
    }

    public void pauseSpeaking() {
        if (null != tts)
            tts.pauseSpeaking();
    }

    /**
     * 移除播报监听
     */
    public void removeListener(OnSpeechListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onSpeakError(String error) {
        Log.d("SpeechHelper","onSpeakError:" +error);

    }

    /**
     * Passes through to TTS, which also saves the value in preferences.
     */
    public void setVoicer(String selectName) {
        tts.setVoicer(selectName);
    }

    public void setTone(String tone) {
        tts.setTone(tone);
    }

    public void setSpeed(String speed) {
        tts.setSpeed(speed);
    }


    /**
     * 播报监听
     */
    public interface OnSpeechListener {
        /**
         * 错误时回调
         */
        void onError(int error);

        /**
         * 语音输入时回调
         */
        void onListen(String result);

        /**
         * 获取上下文
         */
        Context getContext();
    }

    /**
     * Initialised before the constructor body runs, so release can clear it.
     */
    private List<OnSpeechListener> listeners = new ArrayList<OnSpeechListener>();

    private SpeechHelper() {
        // These preferences supply the voicer, volume and stream type that TTS loads.
        SharedPreferences preferences = StarMscAbility.getInstance().getApplicationContext()
                .getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
        tts = TTS.getInstance();
        tts.setOnSpeakListener(this);
        tts.initSpeakPar(StarMscAbility.getInstance().getApplicationContext(), preferences);
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }
}
