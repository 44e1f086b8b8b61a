package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for iFlytek's MSC SDK (not the vendor's code): hears the face-identity service.
 */
public interface IdentityListener {
    void onResult(IdentityResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
