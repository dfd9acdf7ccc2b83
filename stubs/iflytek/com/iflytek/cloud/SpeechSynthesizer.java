// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): synthesizer with no engine; speaking completes with SpeechError 21001.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechSynthesizer extends SpeechEngine {

    private SpeechSynthesizer(InitListener listener) {
        super(listener);
    }

    /** onInit(21001) follows on the main looper. */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(listener);
    }

    /** onCompleted(error 21001) follows on the main looper; no audio file is written. */
    public void startSpeaking(String text, final SynthesizerListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCompleted(new SpeechError(SpeechError.ERROR_NO_ENGINE));
                }
            }
        });
    }

    public void stopSpeaking() {
        cancelPending();
    }
}
