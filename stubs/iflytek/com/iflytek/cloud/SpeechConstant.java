// Stand-in for the iFlytek speech SDK (com.iflytek.cloud): parameter names for setParameter.
package com.iflytek.cloud;

/**
 * Holds only nine parameter names, whereas iFlytek's SpeechConstant defines many more.
 */
public class SpeechConstant {
    public static final String PARAMS = "params";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String DOMAIN = "domain";
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String VOICE_NAME = "voice_name";
    public static final String SPEED = "speed";
    public static final String VOLUME = "volume";
    public static final String TTS_AUDIO_PATH = "tts_audio_path";

    private SpeechConstant() {
    }
}
