// Stand-in for the Cocos2d-x engine's JS bridge, not the engine: no game JS runs here, so a script
// that would run in it is written to the log instead, under this class's name.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", script);
    }
}
