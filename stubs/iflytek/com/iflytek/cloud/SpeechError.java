// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): an error report with a numeric code.
package com.iflytek.cloud;

public class SpeechError {
    /** Reported by every stand-in engine: no speech engine is present. */
    public static final int ERROR_NO_ENGINE = 21001;

    private final int errorCode;

    public SpeechError(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        String text = errorCode == ERROR_NO_ENGINE ? "no speech engine available" : "speech error";
        return withCode ? text + " (error code: " + errorCode + ")" : text;
    }

    @Override
    public String toString() {
        return getPlainDescription(true);
    }
}
