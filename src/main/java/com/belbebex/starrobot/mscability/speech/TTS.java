/*
 * Singleton wrapper around an iFlytek SpeechSynthesizer. initSpeakPar must run first: it creates
 * the synthesizer and loads voicer, volume and stream type from preferences, and every method that
 * touches mTts depends on it. Each speak rebuilds synthesis parameters from the current fields,
 * starts synthesis with one shared SynthesizerListener, and records the text and an optional
 * one-shot callback. On successful completion the callback receives that text. Errors from
 * starting or playing go to the single OnSpeakListener as readable messages.
 */
package com.belbebex.starrobot.mscability.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

/**
 * 语音合成客户端
 */
public class TTS {

    private final String logTag = "VoiceSpeak";

    private static TTS instance = null;
    private OnSpeakListener speakListener = null;
    /**
     * One-shot completion callback for the current utterance. Every speak overload overwrites it,
     * and onCompleted clears it before invoking it.
     */
    private onSpeakCallback speakCallback = null;

    private SpeechSynthesizer mTts;
    /**
     * Default voicer, replaced by the "Informant" preference in initSpeakPar and by setVoicer.
     */
    private String mVoicer = "xiaoyan";
    private SharedPreferences mSharedPreferences;
    /**
     * tone and speed start empty and are filled only by setTone and setSpeed.
     */
    private String tone = "";
    private String speed = "";
    private String volume = "";
    private String streamType = "";
    /**
     * Text of the latest startSpeaking, handed to the completion callback.
     */
    private String lastText;

    private int mPercentForBuffering = 0;
    private int mPercentForPlaying = 0;

    private String mEngineType = "cloud";

    public void removeCallbacks() {
        speakCallback = null;
    }

    /**
     * 自定义播报回调
     */
    public interface onSpeakCallback {
        void onSpeak(String speakOfText);
    }

    /**
     * 发音监听
     */
    public interface OnSpeakListener {
        /**
         * 错误时回调
         */
        void onSpeakError(String error);
    }

    /**
     * 获取语音发音client
     */
    public static TTS getInstance() {
        if (instance == null) {
            instance = new TTS();
        }
        return instance;
    }

    /**
     * 初始化发音监听
     */
    public void setOnSpeakListener(OnSpeakListener listener) {
        this.speakListener = listener;
    }

    /**
     * Public, so an instance made here has no synthesizer until its own initSpeakPar runs.
     */
    public TTS() {
    }

    /**
     * 暂停发音
     */
    public void pauseSpeaking() {
        mTts.pauseSpeaking();
    }

    /**
     * 继续发音
     */
    public void resumeSpeaking() {
        mTts.resumeSpeaking();
    }

    public boolean isSpeaking() {
        return mTts.isSpeaking();
    }

    /**
     * 初始化发音参数
     */
    public void initSpeakPar(Context context, SharedPreferences preferences) {
        // The init result only reaches mTtsInitListener, which just logs the code.
        mTts = SpeechSynthesizer.createSynthesizer(context, mTtsInitListener);
        this.mSharedPreferences = preferences;
        // 设置发音人
        mVoicer = mSharedPreferences.getString("Informant", mVoicer);
        // 设置合成音量
        volume = mSharedPreferences.getString("soundVolume", "50");
        // 设置播放器音频流类型
        streamType = mSharedPreferences.getString("stream_preference", "3");
    }

    /**
     * 判断合成器是否尚未初始化
     */
    public boolean isHasSpeakListenner() {
        // Despite the name, true means initSpeakPar has not yet created a synthesizer.
        return mTts == null;
    }

    /**
     * 初始化mscSpeaker
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(logTag, "InitListener init() code = " + code);
        }
    };

    /**
     * 设置发音人
     */
    public void setVoicer(String voicer) {
        mVoicer = voicer;
        // commit writes synchronously. The new voicer applies to the next speak that passes no
        // voicer name.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // initSpeakPar reads "Informant" back.
        editor.putString("Informant", mVoicer);
        editor.commit();
    }

    /**
     * 设置音调
     */
    public void setTone(String tone) {
        this.tone = tone;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Kept in memory for the next setSpeakParam and saved under "tone".
        editor.putString("tone", tone);
        editor.commit();
    }

    public void setSpeed(String speed) {
        this.speed = speed;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Speed is saved under the key "soundVelocity".
        editor.putString("soundVelocity", speed);
        editor.commit();
    }

    /**
     * 参数设置
     */
    public void setSpeakParam(String voicer) {
        try {
            // Clearing "params" first means each utterance starts from only the values set below.
            mTts.setParameter("params", null);
            if (mEngineType.equals("cloud")) {
                // 设置引擎
                mTts.setParameter("engine_type", "cloud");
                // 设置发音人
                if (null == voicer) {
                    // A null voicer falls back to mVoicer. For example, speak(txt) with mVoicer
                    // "xiaoyan" sends voice_name=xiaoyan.
                    voicer = mVoicer;
                }
                mTts.setParameter("voice_name", voicer);
                // 设置合成语速
                mTts.setParameter("speed", speed);
                // 设置合成音调
                mTts.setParameter("pitch", tone);
                // 设置合成音量
                mTts.setParameter("volume", volume);
            } else {
                mTts.setParameter("engine_type", "local");
            }
            // 设置播放器音频流类型
            mTts.setParameter("stream_type", streamType);
            mTts.setParameter("request_audio_focus", "false");
            // 设置音频保存路径
            mTts.setParameter("audio_format", "wav");
            // Every synthesis is given the same wav path under external storage.
            mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.wav");
        } catch (Exception e) {
            Log.e("TTS", "设置发音参数出现异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 自定义的播报回调
     */
    public void speak(String txt, onSpeakCallback callback) {
        // Replaces any pending callback, so an earlier utterance's callback no longer fires.
        this.speakCallback = callback;
        startSpeaking(txt, null);
    }

    public void speak(String txt, onSpeakCallback callback, String voicerName) {
        this.speakCallback = callback;
        startSpeaking(txt, voicerName);
    }

    /**
     * 语音播报方法
     */
    public void speak(String txt) {
        // Clears any earlier callback so this utterance's completion does not fire it.
        speakCallback = null;
        startSpeaking(txt, null);
    }

    /**
     * TTS播放完成的回调方法
     *
     * @param err 错误对象
     */
    public void speakComplted(SpeechError err) {
        // Runs the same completion path as the synthesizer, firing the pending callback with
        // lastText when err is null.
        mTtsListener.onCompleted(err);
    }

    private void startSpeaking(String text, String speaker) {
        try {
            lastText = text;
            // 设置参数
            setSpeakParam(speaker);
            int code = mTts.startSpeaking(text, mTtsListener);
            // A non-zero start code means synthesis did not begin, and the callback stays pending.
            // Code 21001 gets its own message; the others include the code.
            if (code != 0) {
                if (code == 21001) {
                    speakListener.onSpeakError("发音错误：未安装！");
                } else {
                    speakListener.onSpeakError("语音合成失败,错误码: " + code);
                    Log.e("TTS", "语音合成失败,错误码: " + code);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 合成回调监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {

        @Override
        public void onSpeakBegin() {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            // 合成进度
            mPercentForBuffering = percent;
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        @Override
        public void onCompleted(SpeechError err) {

            if (err == null) {
                if (speakCallback != null) {
                    // The field is cleared before the call so that a callback which starts another
                    // speak keeps the new callback; clearing it afterwards would erase that
                    // callback.
                    onSpeakCallback tempCallback = speakCallback;
                    speakCallback = null;
                    tempCallback.onSpeak(lastText);
                }
            } else {
                // On error the callback is skipped and left set, and the prefixed description goes
                // to speakListener.
                speakListener.onSpeakError("播放出错：" + err.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * 停止播放
     */
    public void stopSpeaking() {
        mTts.stopSpeaking();
    }

    /**
     * 释放资源
     */
    public void release() {
        // After destroy, mTts still refers to the destroyed synthesizer until initSpeakPar runs
        // again.
        mTts.stopSpeaking();
        // 释放连接
        mTts.destroy();
    }
}
