/*
 * Wraps a native keyboard component from the csiipowerenter library, identified by an int handle
 * that the constructor obtains once. Every public method forwards to a private native method and
 * passes kbd_handle first. Configuration, surface, drawing, touch, ciphertext and teardown calls
 * therefore all act on the same native instance. Callers create one object per label and drive it
 * through the surface, drawFrame and touchEvent calls; onDestroy hands the handle back to native
 * code.
 */
package com.melvitix.powerenter;

public class PEJNILib {
	static {
		System.loadLibrary("csiipowerenter");
	}

	/**
	 * Holds -1 until the constructor replaces it with the native result. It is public and is not
	 * checked here, so whatever value it holds goes unchanged to every native call.
	 */
	public int kbd_handle = -1; 

	/**
	 * Sends the label to native code to create the instance, then prints the label and the
	 * returned handle to standard output.
	 */
	public PEJNILib(String label) {
		kbd_handle = createNativeKbdHandle(label);
	    System.out.println(label+"'s handle:"+kbd_handle);
	}

	public void surfaceCreated() {
		setNativeSurfaceCreated(kbd_handle);
	}
	public void surfaceChanged(int width, int height) {
		setNativeSurfaceChanged(kbd_handle,width, height);
	}
	public void drawFrame() {
		setNativeDrawFrame(kbd_handle);
	}
	public void setMaxLength(int len) {
		setNativeMaxlength(kbd_handle,len);
	}
	public void setMinLength(int len) {
		setNativeMinlength(kbd_handle,len);
	}
	public void setKbdRandom(boolean isRandom) {
		setNativeKbdRandom(kbd_handle,isRandom);
	}
	public void setSoftKbdType(short type) {
		setNativeSoftKbdType(kbd_handle,type);
	}
	public void setSoftKbdMode(short mode) {
		setNativeSoftKbdMode(kbd_handle,mode);
	}
	public void setKbdhoveType(int type, float offset_x,float offset_y) {
		setNativeKbdhoveType(kbd_handle,type,offset_x,offset_y);
	} 
	public void clearPlaintext() {
		 clearNativePlaintext(kbd_handle);
	}
	public int getPlaintextLenght() {
		return getNativePlaintextLenght(kbd_handle);
	}
	
	/**
	 * Passes the event code and coordinates straight through and returns the native int result
	 * unchanged.
	 */
	public int touchEvent (int event,float x,float y){
		return touchNativeEvent(kbd_handle,event,x,y);
	}
	/**
	 * kbd_handle is not reset after this call, so any later method still passes the same handle to
	 * native code.
	 */
	public void onDestroy() {
		onNativeDestroy(kbd_handle);
	}
	public String getCiphertext(String timeStamp){
		return getNativeCiphertext(kbd_handle,timeStamp);
	}
	public int plaintextValidityCheck(){
		return plaintextNativeValidityCheck(kbd_handle);
	}
	public void setAcceptType(String type) {
		setNativeAcceptType(kbd_handle,type);
	}
	public void setEncryptType(int type) {
		setNativeEncryptType(kbd_handle,type);
	}
	public void setPublicKeyType(String key) {
		setNativePublicKeyType(kbd_handle,key);
	}
	public String getPlainHash() {
		return getNativePlainHash(kbd_handle);
	}
	public int getContentType() {
		return getNativeContentType(kbd_handle);
	}
	public void setEncryptFactor(String factor){
			setNativeEncryptFactor(kbd_handle,factor);
	}
	
	private native void setNativeSurfaceCreated(int kbd_handle);
	private native void setNativeSurfaceChanged(int kbd_handle,int width, int height);
	private native int createNativeKbdHandle(String label);
	private native void setNativeDrawFrame(int kbd_handle);
	private native void setNativeMaxlength(int kbd_handle,int len);
	private native void setNativeMinlength(int kbd_handle,int len);
	private native void setNativeKbdRandom(int kbd_handle,boolean isRandom);
	private native void setNativeSoftKbdType(int kbd_handle,short type);
	private native void setNativeSoftKbdMode(int kbd_handle,short mode);
	private native void setNativeKbdhoveType(int kbd_handle,int type,float offset_x,float offset_y);
	private native void clearNativePlaintext(int kbd_handle);
	private native int getNativePlaintextLenght(int kbd_handle);
	private native int touchNativeEvent(int kbd_handle,int event, float x ,float y);
	private native void onNativeDestroy(int kbd_handle);
	private native String getNativeCiphertext(int kbd_handle,String timeStamp);
	private native int plaintextNativeValidityCheck(int kbd_handle);
	private native void setNativeAcceptType(int kbd_handle,String type);
	private native void setNativeEncryptType(int kbd_handle,int type);
	private native void setNativePublicKeyType(int kbd_handle,String key);
	private native String getNativePlainHash(int kbd_handle);
	private native int getNativeContentType(int kbd_handle);
	private native void setNativeEncryptFactor(int kbd_handle,String factor);
	
}
