/*
 * Declares a hook that takes a captured video frame and returns a replacement.
 */
package live.videosdk.media_effects;

import org.webrtc.VideoFrame;

public interface VideoFrameProcessor {
    public VideoFrame onFrameCaptured(VideoFrame videoFrame);
}
