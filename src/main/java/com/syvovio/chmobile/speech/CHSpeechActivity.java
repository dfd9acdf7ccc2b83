/*
 * Runs one speech task chosen by the launching intent, then finishes with that task's outcome as
 * its result. Type 1102 speaks the "synthesizer-wod" text through CHSpeechSynthesizer, and any
 * other value, including a missing extra, starts dictation through CHSpeechRecognizer. The speech
 * library is initialised before either task starts, and on destroy the activity releases whichever
 * helper it created.
 */
package com.syvovio.chmobile.speech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.SpeechUtility;

public class CHSpeechActivity extends Activity {

    private static String TAG = "CHSpeech";

	private int mSpeechType = 0;
	private CHSpeechRecognizer mCHSpeechRecognizer = null;
	private CHSpeechSynthesizer mCHSpeechSynthesizer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		// The layout is looked up by name at runtime, so the host package must contain a layout
		// with this name.
		setContentView(getResources().getIdentifier("chjssdk_activity_speech" , "layout", getPackageName()));
		
		SpeechUtility.createUtility(CHSpeechActivity.this, "appid="+"YOUR_IFLYTEK_APPID");
		
		Intent intent = getIntent();
		mSpeechType = intent.getIntExtra("speech-type", 0);
		
		// Always true here, so dictation always runs through the dialog UI.
		boolean showListenerView = true;
		// 1102: 语音合成，否则为语音听写
		if(mSpeechType == 1102){
			String word = getIntent().getStringExtra("synthesizer-wod");
			startSpeaking(word);
		}else{
			startListening(showListenerView);
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mCHSpeechRecognizer != null){
			mCHSpeechRecognizer.endRecognize();
		}
		if(mCHSpeechSynthesizer != null){
			mCHSpeechSynthesizer.endSynthesizer();
		}
	}
	
	private void startListening(boolean iflyFlag){
		Log.v(TAG, "----CHSpeechActivity---64---startListening: " + iflyFlag);
		mCHSpeechRecognizer = new CHSpeechRecognizer(this);
		mCHSpeechRecognizer.startListening(iflyFlag);
	}
	
	private void startSpeaking(String word){
		Log.v(TAG, "----CHSpeechActivity---74---startSpeaking: " + word);
		mCHSpeechSynthesizer = new CHSpeechSynthesizer(this);
		mCHSpeechSynthesizer.startSpeaking(word);
	}
	
}
