// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): shared base of the engine-less recognizer/synthesizer.
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

abstract class SpeechEngine {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();

    SpeechEngine(final InitListener listener) {
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(SpeechError.ERROR_NO_ENGINE);
                }
            });
        }
    }

    /** PARAMS with a null value clears every parameter. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    void post(Runnable r) {
        main.post(r);
    }

    /** Drops callbacks not yet delivered. */
    void cancelPending() {
        main.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        cancelPending();
    }
}
