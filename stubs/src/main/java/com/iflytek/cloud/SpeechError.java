package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's MSC SDK (not the vendor's code): an error code with its description.
 */
public class SpeechError {
    private final int code;
    private final String description;

    public SpeechError(int code) {
        this(code, "error " + code);
    }

    SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getErrorDescription() {
        return description;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? description + " (code " + code + ")" : description;
    }
}
