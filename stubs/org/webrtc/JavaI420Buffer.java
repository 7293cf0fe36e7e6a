package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for WebRTC's I420 buffer: Y, U and V planes on the Java heap, chroma at half size.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        dataY = ByteBuffer.allocate(width * height);
        dataU = ByteBuffer.allocate(getStrideU() * ((height + 1) / 2));
        dataV = ByteBuffer.allocate(getStrideV() * ((height + 1) / 2));
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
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
    public ByteBuffer getDataY() {
        return dataY.duplicate();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.duplicate();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.duplicate();
    }

    @Override
    public int getStrideY() {
        return width;
    }

    @Override
    public int getStrideU() {
        return (width + 1) / 2;
    }

    @Override
    public int getStrideV() {
        return (width + 1) / 2;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
    }

    /** The planes live on the Java heap, so there is nothing to free. */
    @Override
    public void release() {
    }
}
