// Stand-in for the iFlytek speech SDK (com.iflytek.cloud.ui): recognition dialog with no engine; show() closes it and reports SpeechError 21001.
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;

public class RecognizerDialog extends Dialog {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RecognizerDialogListener listener;

    /** onInit(21001) follows on the main looper. */
    public RecognizerDialog(Context context, final InitListener initListener) {
        super(context);
        if (initListener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(SpeechError.ERROR_NO_ENGINE);
                }
            });
        }
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    /** Shows, then on the main looper dismisses (not cancels) and calls onError(21001). */
    @Override
    public void show() {
        super.show();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onError(new SpeechError(SpeechError.ERROR_NO_ENGINE));
                }
            }
        });
    }
}
