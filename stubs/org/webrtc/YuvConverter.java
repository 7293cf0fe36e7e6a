package org.webrtc;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import live.videosdk.media_effects.shadows.ShadowGLUtils;

/**
 * Stand-in for WebRTC's YuvConverter: reads the texture from the GPU stand-in and converts RGB to
 * I420 with full-range BT.601 coefficients, taking each 2x2 block's chroma from its top-left pixel.
 */
public class YuvConverter {
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        int width = textureBuffer.getWidth();
        int height = textureBuffer.getHeight();
        int[] pixels = new int[width * height];
        ShadowGLUtils.texture.getPixels(pixels, 0, width, 0, 0, width, height);
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                dataY.put(y * width + x, (byte) (0.299 * r + 0.587 * g + 0.114 * b));
                if (x % 2 == 0 && y % 2 == 0) {
                    int chroma = y / 2 * buffer.getStrideU() + x / 2;
                    dataU.put(chroma, (byte) (128 - 0.169 * r - 0.331 * g + 0.5 * b));
                    dataV.put(chroma, (byte) (128 + 0.5 * r - 0.419 * g - 0.081 * b));
                }
            }
        }
        return buffer;
    }

    /** No GL program to free here. */
    public void release() {
    }
}
