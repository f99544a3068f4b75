// Stand-in for the Cocos2d-x engine's helper, not the engine: its GL thread is the main looper here.
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {
    /** Queues the runnable to run later, in order, on the engine's thread. */
    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
