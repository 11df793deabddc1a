/*
 * Stand-in for the cocos2d-x game engine's JavaScript bridge, which is not served by any
 * registry: with no script engine here, evalString logs the script it was handed.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

	/**
	 * cocos2d-x runs the string in its script engine; this stub never runs it.
	 */
	public static void evalString(String value) {
		Log.i("Cocos2dxJavascriptJavaBridge", "evalString: " + value);
	}
}
