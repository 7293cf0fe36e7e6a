package org.webrtc;

/**
 * Stand-in for WebRTC's VideoFrame (its native code is built for Android devices): a buffer with
 * its rotation and capture timestamp.
 */
public class VideoFrame {
    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /**
     * WebRTC's constructor throws on a null buffer or on a rotation that is not a multiple of 90,
     * but this stub stores any values.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void release();
    }

    public interface I420Buffer extends Buffer {
        java.nio.ByteBuffer getDataY();

        java.nio.ByteBuffer getDataU();

        java.nio.ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        enum Type { RGB }
    }
}
