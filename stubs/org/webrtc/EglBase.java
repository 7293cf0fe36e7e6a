package org.webrtc;

/**
 * Stand-in for WebRTC's EglBase: only its context type, which SurfaceTextureHelper takes.
 */
public interface EglBase {
    interface Context {
    }
}
