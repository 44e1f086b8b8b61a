package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's MSC SDK (not the vendor's code): told once a component is ready.
 */
public interface InitListener {
    void onInit(int code);
}
