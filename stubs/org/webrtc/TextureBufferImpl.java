package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

/**
 * Stand-in for WebRTC's TextureBufferImpl: an RGB texture frame whose toI420() converts the
 * texture through its YuvConverter.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final YuvConverter yuvConverter;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
            Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.yuvConverter = yuvConverter;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return yuvConverter.convert(this);
    }

    /** The texture stays with its caller, and no caller passes a release callback. */
    @Override
    public void release() {
    }
}
