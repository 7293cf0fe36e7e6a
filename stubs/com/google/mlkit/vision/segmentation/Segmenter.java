package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for ML Kit's selfie segmenter, whose model can't be had here: a pixel's foreground
 * confidence is its luminance, so bright is the person and dark is background.
 */
public class Segmenter {
    Segmenter() {
    }

    /** An image that can't be read fails the task. */
    public Task<SegmentationMask> process(InputImage image) {
        return Tasks.call(Runnable::run, () -> {
            Bitmap bitmap = image.getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
            for (int pixel : pixels) {
                buffer.putFloat((0.299f * Color.red(pixel) + 0.587f * Color.green(pixel)
                        + 0.114f * Color.blue(pixel)) / 255f);
            }
            return new SegmentationMask(buffer, width, height);
        });
    }
}
