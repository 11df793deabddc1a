/*
 * Game activity that starts the pay SDK when it is created and gives scripts static methods to
 * start and stop recording and to play a clip. The end of playback comes back through finishPlay,
 * which emits a cc.game event on the GL thread. The static app field is set only in onCreate, so
 * finishPlay needs an activity to have been created first. The recorder field holds only the
 * latest recording.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import com.welmeto.iyoupay.IYouPay;
import com.welmeto.iyoupay.IYouPayInitListener;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.io.IOException;

public class AppActivity extends Cocos2dxActivity {
	private static final String TAG = "AppActivity";

	private static AppActivity app;
	private static AudioRecorder recorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		IYouPay.getInstance().init(this, new IYouPayInitListener() {
			@Override
			public void onInitFinished(int resultCode) {
				Log.i(TAG, "pay SDK init finished: " + resultCode);
			}
		});
	}

	/** 脚本调用：开始录音，生成 path.wav 与 path.mp3 */
	public static void startRecord(String path) {
		// Each call replaces the field, so stopRecord only reaches the most recent recorder.
		recorder = new AudioRecorder();
		recorder.setmPath(path);
		try {
			recorder.start();
		} catch (IOException e) {
			// Start failures, such as no mounted external storage in the tests, are only logged,
			// so scripts see no error.
			Log.e(TAG, "record failed", e);
		}
	}

	/** 脚本调用：停止录音 */
	public static void stopRecord() {
		// Calling stop before any start does nothing.
		if (recorder != null) {
			recorder.stop();
		}
	}

	/** 脚本调用：播放录音 */
	public static void playAudio(String path) {
		new AudioPlayer().playAudio(path);
	}

	/** 播放结束，在 GL 线程把 key 交给脚本 */
	public static void finishPlay(final String key) {
		// Script evaluation is sent to the engine's GL thread rather than run on the caller's
		// thread.
		app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString("cc.game.emit('finishPlay', '" + key + "')");
			}
		});
	}
}
