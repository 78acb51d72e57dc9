/*
 * Stand-in for the Cocos2d-x engine's script bridge (a whole engine, not rebuilt here): the
 * script engine is not present, so the script it gets is logged.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", "evalString: " + value);
    }
}
