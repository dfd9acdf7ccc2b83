/*
 * Speaks text through the cloud synthesizer, writes the audio to a timestamped PCM file, converts
 * it to MP3 and ends the owning activity with the MP3 path. startSpeaking must set the path before
 * setParam, because the audio path is read from mPath. On completion, setResult encodes PCM to
 * MP3, deletes the PCM file on success and finishes the activity. endSynthesizer stops synthesis
 * and destroys the encoder, so it belongs after any use of the instance.
 */
package com.syvovio.chmobile.speech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvovio.chmobile.speech.utils.DecodeUtils;
import com.syvovio.chmobile.utils.FileUtils;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CHSpeechSynthesizer {

	protected final static String TAG = "CHSpeech";
	

	private Activity activity = null; 

	/**
	 * 合成音频文件路径（不含扩展名），以时间戳命名
	 */
	private String mPath="";
	private SpeechSynthesizer mSpeechSynthesizer;
	/**
	 * Set up once in the constructor and released in endSynthesizer.
	 */
	private DecodeUtils mp3Encode = new DecodeUtils();

	
	public CHSpeechSynthesizer(Activity activity){
		this.activity = activity;
		mp3Encode.initEncoder(1, 16000, 128, 1, 2);
	}
	
	public void startSpeaking(String synthesizerText){
		// 1.创建SpeechSynthesizer对象
		mSpeechSynthesizer = SpeechSynthesizer.createSynthesizer(activity, mInitListener);
		
		// 2.合成参数设置
		setSavedPath();
		// Must follow setSavedPath; with an empty mPath, getSavedPath("pcm") would give just
		// ".pcm".
		setParam();
		
		// 3.开始合成
		mSpeechSynthesizer.startSpeaking(synthesizerText, mTtsListener);

		
	}
	
	private SynthesizerListener mTtsListener = new SynthesizerListener(){
        @Override
        public void onSpeakBegin(){
        }

        @Override
        public void onSpeakPaused(){
        }

        @Override
        public void onSpeakResumed(){
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                String info){
        
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos){
        }

        @Override
        public void onCompleted(SpeechError error){
            if(error == null){
            	// On success this calls setResult(true, ""); on failure it calls setResult(false,
            	// description).
            	setResult(error==null, "");
            }else if (error != null){
            	setResult(error==null, error.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int arg0, int arg1, int arg2, Bundle arg3){
        }
    };
	
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
        }
    };
    
    private void setParam(){
        // 清空参数
    	mSpeechSynthesizer.setParameter(SpeechConstant.PARAMS, null);
        // 设置在线合成发音人
    	mSpeechSynthesizer.setParameter(SpeechConstant.VOICE_NAME,"xiaoyan");
         
        //设置合成语速
    	mSpeechSynthesizer.setParameter(SpeechConstant.SPEED, "50");
    	mSpeechSynthesizer.setParameter(SpeechConstant.VOLUME, "80");
    	
    	// The synthesizer writes its audio to this .pcm path, which setResult later reads for
    	// encoding.
    	mSpeechSynthesizer.setParameter(SpeechConstant.TTS_AUDIO_PATH, getSavedPath("pcm"));
        
    }
    
    private void setResult(boolean flag,String str){
    	Intent intent = new Intent();
    	if(flag == true){
    		// A return of 0 counts as success; any other value reports "pcm2mp3 error" and leaves
    		// the PCM file in place.
    		int result = mp3Encode.encodeFile(getSavedPath("pcm"), getSavedPath("mp3"));
    		if(result==0){
    			intent.putExtra("synthesizer-path", getSavedPath("mp3"));
    			activity.setResult(Activity.RESULT_OK, intent);
    			FileUtils.getInstance().deleteFile(getSavedPath("pcm"));
    		}else{
    			intent.putExtra("synthesizer-path", "pcm2mp3 error");
    			activity.setResult(Activity.RESULT_CANCELED, intent);
    		}
    	}
    	else{
    		intent.putExtra("synthesizer-path", str);
    		activity.setResult(Activity.RESULT_CANCELED, intent);
    	}
    	// Cleared after each run, so a new startSpeaking must call setSavedPath again before any
    	// getSavedPath.
    	mPath = "";
    	activity.finish();
    }
    
	public void endSynthesizer(){
     	if( null != mSpeechSynthesizer ){
     		mSpeechSynthesizer.stopSpeaking();
     		mSpeechSynthesizer.destroy();
     	}
     	mp3Encode.destroyEncoder();
	}
	
    private String getTimeStamp() {
    	// A 17-digit stamp from year to millisecond, so runs started in different milliseconds get
    	// distinct file names.
    	return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }
    
    private void setSavedPath() {
    	// Base path without extension; getSavedPath adds ".pcm" or ".mp3" to it.
    	mPath = "./sdcard/iflytek/ch_" + getTimeStamp();
    }
    
    private String getSavedPath(String format){
    	return mPath + "." + format;
    }
    
}
