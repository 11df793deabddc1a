/*
 * Native WAV-to-MP3 call, backed by the mp3lame library, which is loaded when the class
 * initializes.
 */
package org.cocos2dx.javascript;

public class JNIMp3Encode {
	@SuppressWarnings("unused")
	public native void compressToMp3(String wav, String mp3);
	
	static {
		System.loadLibrary("mp3lame");
	}
}
