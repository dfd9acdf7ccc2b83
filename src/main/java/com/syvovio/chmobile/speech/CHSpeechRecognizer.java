/*
 * Runs cloud Mandarin dictation for an owning activity and ends that activity with the result.
 * startListening creates the recognizer and dialog and sets parameters. It then either shows the
 * dialog or starts the recognizer directly. The dialog listener adds each partial result to
 * mContent and, on the last one, sets RESULT_OK with "speech-content". If the dialog is cancelled
 * or reports an error, the activity gets RESULT_CANCELED with a message instead. endRecognize
 * stops, cancels and destroys the recognizer.
 */
package com.syvovio.chmobile.speech;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.syvovio.chmobile.speech.utils.JsonParser;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

public class CHSpeechRecognizer {

    private static String TAG = "CHSpeech";
	/**
	 * Collects text across partial results and is cleared once the final one is delivered.
	 */
	private String mContent = "";
	private Activity activity = null;

    private SpeechRecognizer mSpeechRecognizer;
    private RecognizerDialog mSpeecDialog;
    
	public CHSpeechRecognizer(Activity ativity){
		this.activity = ativity;
	}
	
	/**
	 * setParam must run after createRecognizer because it writes to mSpeechRecognizer; the
	 * parameters are set on the recognizer, not on the dialog.
	 */
	public void startListening(boolean diaglogFlag){
    	// 1.创建SpeechRecognizer对象
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(activity, mInitListener);
        
        mSpeecDialog = new RecognizerDialog(activity, mInitListener);
        
        // 2.设置参数
        setParam();
        
        if(diaglogFlag == true){
        	//3.设置听写结果监听
	        mSpeecDialog.setListener(recognizerDialogListener);
	        //4.显示听写视图
	        mSpeecDialog.show();
	        
	        // If the dialog is cancelled, the activity gets RESULT_CANCELED and closes.
	        mSpeecDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					Intent it = new Intent();
					it.putExtra("speech-content", "onCancel : 用户取消");
					activity.setResult(Activity.RESULT_CANCELED, it);
					activity.finish();
				}
			});
        }else{
        	//3.启动听写
	        mSpeechRecognizer.startListening(recognizerListener);
        }
	}
    
    
	private RecognizerListener recognizerListener = new RecognizerListener(){
		public void onBeginOfSpeech() {
		}
		public void onEndOfSpeech() {
		}
		public void onResult(RecognizerResult results, boolean isLast) {
		}
		public void onVolumeChanged(int volume) {
		}
		public void onError(SpeechError error) {
		}
		public void onEvent(int eventType, int arg1, int arg2, Bundle arg3) {
		}
	};
	
    
    private  void setParam(){
        // 清空参数
		mSpeechRecognizer.setParameter(SpeechConstant.PARAMS, null);
		// 设置听写引擎
		mSpeechRecognizer.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");
		// 设置应用领域
		mSpeechRecognizer.setParameter(SpeechConstant.DOMAIN, "iat");
		// 设置语言
		mSpeechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
		// 设置语言区域
		mSpeechRecognizer.setParameter(SpeechConstant.ACCENT,"mandarin");
	}
    
    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
        }
    };
    
    
    /**
     * 听写UI监听器
     */
    private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener(){
        public void onResult(RecognizerResult results, boolean isLast) {
    		// Each result is parsed into plain text and appended, so "hello" followed by " world"
    		// yields "hello world" when isLast arrives.
    		String str = JsonParser.parseIatResult(results.getResultString());
    		mContent += str;
    		if(isLast){
    			Intent it = new Intent();
				it.putExtra("speech-content", mContent);
				activity.setResult(Activity.RESULT_OK, it);
				// Cleared before finishing so a later run on this instance starts from empty.
				mContent = "";
				activity.finish();
    		}
        }

        public void onError(SpeechError error) {
        	Intent it = new Intent();
			// The "ERRORNO : " prefix lets the caller tell an error text apart from a transcript
			// under the same key.
			it.putExtra("speech-content", "ERRORNO : " + error.getPlainDescription(true));
			activity.setResult(Activity.RESULT_CANCELED, it);
			activity.finish();
        }

    };

	/**
	 * Does nothing if startListening never ran; the dialog is not dismissed here.
	 */
	public void endRecognize(){
		if(mSpeechRecognizer != null){
			mSpeechRecognizer.stopListening();
			mSpeechRecognizer.cancel();
			mSpeechRecognizer.destroy();
		}
	}
}
