/*
 * Java bridge to native MP3 encoding code: the constants hold default settings for initEncoder,
 * and the three native methods bind to the mp3lame library loaded when the class initializes.
 */
package com.syvovio.chmobile.speech.utils;

/**
 * mp3编解码模块
 *
 */
public class DecodeUtils {
	
    public final static int QUALITY = 2;
    public final static int BITRATE = 128; // out put bitrate
    public final static int SAMPLE_RATE = 16000;
    public final static int NUM_CHANNELS = 1;
    public final static int MODE = 1;

    static {
        System.loadLibrary("mp3lame");
    }

    /**
     * Initialize lame with encoding parameters.
     */
    public native void initEncoder(int numChannels, int sampleRate, int mode, int quality , int out_bitrate);

    public native int encodeFile(String in_wav, String out_mp3);

    public native void destroyEncoder();
}
