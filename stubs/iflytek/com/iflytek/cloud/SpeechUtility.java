// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): holds the app's "appid=..." setting; no engine behind it.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(params);
    }

    @Override
    public String toString() {
        return "SpeechUtility[" + params + "]";
    }
}
