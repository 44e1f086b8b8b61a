package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's MSC SDK (not the vendor's code): one JSON answer of the face-identity
 * service.
 */
public class IdentityResult {
    private final String result;

    IdentityResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
