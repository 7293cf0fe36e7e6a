package live.videosdk.rtc.android.lib;

import org.webrtc.EglBase;

/**
 * Stand-in for the calling video SDK's PeerConnectionUtils: hands out the one shared EGL context.
 */
public class PeerConnectionUtils {
    private static final EglBase.Context eglContext = new EglBase.Context() {
    };

    public static EglBase.Context getEglContext() {
        return eglContext;
    }
}
