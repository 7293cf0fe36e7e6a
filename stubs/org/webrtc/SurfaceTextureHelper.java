package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for WebRTC's SurfaceTextureHelper: a HandlerThread of the given name on which GL work
 * runs. There is no EGL here, so the shared context is not used.
 */
public class SurfaceTextureHelper {
    private final Handler handler;

    private SurfaceTextureHelper(Handler handler) {
        this.handler = handler;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(new Handler(thread.getLooper()));
    }

    public Handler getHandler() {
        return handler;
    }
}
