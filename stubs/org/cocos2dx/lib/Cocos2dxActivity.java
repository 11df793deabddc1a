/*
 * Stand-in for the cocos2d-x game engine's activity, which is not served by any registry:
 * a plain Activity with no GL surface; runOnGLThread runs the task on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	/**
	 * cocos2d-x queues this task on its GL view's render thread; this stub puts it on the main
	 * looper instead.
	 */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
