/*
 * Drives BackgroundColorProcessor as a camera source would. Each image named in the system
 * properties is decoded, then cameraFrame uploads it as a texture and wraps it as a rotated RGB
 * texture frame, which is passed through onFrameCaptured. toBitmap turns the returned frame's I420
 * planes back into RGB, and the result is saved as frameN.png in the output folder. The processor
 * is built once with the first colour and kept across all images, so it sees the frames in order,
 * with any colour change made between two frames.
 */
package live.videosdk.media_effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import live.videosdk.media_effects.shadows.ShadowYuvImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * Does the calling SDK's part: hands each image to one processor as a camera frame, from the test
 * thread rather than the main thread, and writes each returned frame as a PNG. Run with
 * {@code mvn -q test -Dtest=BackgroundColorExample -Dimages=a.png,b.png -Dcolors=#00FF00,#0000FF -Dout=DIR}.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundColorExample {
    static final int ROTATION = 90;

    /** Uploads the bitmap to a GL texture and wraps it as an RGB texture frame. */
    static VideoFrame cameraFrame(Bitmap bitmap, long timestampNs) {
        // Under Robolectric, toI420 on the buffer below reads whichever bitmap was uploaded last,
        // so each frame must be converted before the next upload.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        TextureBufferImpl buffer = new TextureBufferImpl(bitmap.getWidth(), bitmap.getHeight(),
                VideoFrame.TextureBuffer.Type.RGB, 0, new Matrix(), null, new YuvConverter(), null);
        return new VideoFrame(buffer, ROTATION, timestampNs);
    }

    @Test
    public void run() throws IOException {
        // The images, colors and out properties must all be set; a missing one gives null, and
        // then split or the File constructor throws.
        String[] images = System.getProperty("images").split(",");
        String[] colors = System.getProperty("colors").split(",");
        File out = new File(System.getProperty("out"));
        out.mkdirs();
        BackgroundColorProcessor processor = new BackgroundColorProcessor(Color.parseColor(colors[0]));
        for (int i = 0; i < images.length; i++) {
            // Image i takes colour i, or the last colour once the list runs out: with three images
            // and two colours, image 2 reuses the second colour. setBackgroundColor is skipped for
            // image 0, whose colour came with the constructor, and for images past the end of the
            // list, where the last colour is already set.
            String color = colors[Math.min(i, colors.length - 1)];
            if (i > 0 && i < colors.length) {
                processor.setBackgroundColor(Color.parseColor(color));
            }
            byte[] image = Files.readAllBytes(Paths.get(images[i]));
            VideoFrame frame = processor.onFrameCaptured(
                    cameraFrame(BitmapFactory.decodeByteArray(image, 0, image.length), System.nanoTime()));
            // A null result writes no file, so the output names keep a gap at that i.
            if (frame == null) {
                System.out.println(images[i] + " in " + color + ": the processor returned null");
                continue;
            }
            VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
            File file = new File(out, "frame" + i + ".png");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                toBitmap(buffer).compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.printf("%s in %s: %dx%d, rotation %d, timestamp %d ns -> %s%n", images[i], color,
                    buffer.getWidth(), buffer.getHeight(), frame.getRotation(), frame.getTimestampNs(), file);
        }
    }

    /** Converts I420 back to RGB with full-range BT.601, as a renderer would. */
    private static Bitmap toBitmap(VideoFrame.I420Buffer buffer) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each 2x2 block shares one U and one V sample, so pixel (5,3) reads chroma at row
                // 1, column 2. rgb packs only 24 bits, so the alpha byte is forced to opaque here.
                pixels[y * width + x] = 0xff000000 | ShadowYuvImage.rgb(
                        dataY.get(y * buffer.getStrideY() + x) & 0xff,
                        dataU.get(y / 2 * buffer.getStrideU() + x / 2) & 0xff,
                        dataV.get(y / 2 * buffer.getStrideV() + x / 2) & 0xff);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
