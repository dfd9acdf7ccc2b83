// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): recognizer with no engine; listening reports SpeechError 21001.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer extends SpeechEngine {

    private SpeechRecognizer(InitListener listener) {
        super(listener);
    }

    /** onInit(21001) follows on the main looper. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer(listener);
    }

    /** onError(21001) follows on the main looper. */
    public void startListening(final RecognizerListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(new SpeechError(SpeechError.ERROR_NO_ENGINE));
                }
            }
        });
    }

    public void stopListening() {
    }

    public void cancel() {
        cancelPending();
    }
}
