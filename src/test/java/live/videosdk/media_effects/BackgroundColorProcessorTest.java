/*
 * Checks BackgroundColorProcessor with a synthetic frame of a yellow square on black. The returned
 * frame must keep the input's size, rotation and timestamp, show the background colour at a corner
 * pixel and blended yellow at the centre, pick up a colour change on the next frame, and map a
 * null frame to null.
 */
package live.videosdk.media_effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class BackgroundColorProcessorTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    /** Full-range BT.601 Y, U and V of the colours below, with a JPEG's margin. */
    private static final int[] GREEN_YUV = {150, 44, 21};
    private static final int[] BLUE_YUV = {29, 255, 107};
    /** Yellow mixed with the background by its confidence of 0.89; U below V tells a swap. */
    private static final int[] YELLOW_YUV = {217, 5, 134};

    /** A saturated yellow square, bright and so the person, on a black background. */
    private static VideoFrame frame(long timestampNs) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        // The square spans x 16..48 and y 12..36, so (4,4) is background and the centre (32,24)
        // lies well inside the square.
        new Canvas(bitmap).drawRect(WIDTH / 4, HEIGHT / 4, WIDTH * 3 / 4, HEIGHT * 3 / 4, paint);
        return BackgroundColorExample.cameraFrame(bitmap, timestampNs);
    }

    private static void assertYuv(int[] expected, VideoFrame frame, int x, int y) {
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        // Chroma is read at half resolution, one sample per 2x2 block, so (4,4) reads U and V at
        // row 2, column 2.
        int[] actual = {buffer.getDataY().get(y * buffer.getStrideY() + x) & 0xff,
                buffer.getDataU().get(y / 2 * buffer.getStrideU() + x / 2) & 0xff,
                buffer.getDataV().get(y / 2 * buffer.getStrideV() + x / 2) & 0xff};
        for (int i = 0; i < 3; i++) {
            // Each channel may differ from the expected value by up to 16, so a measured Y of 140
            // against an expected 150 still passes.
            assertEquals("YUV".charAt(i) + " at " + x + "," + y, expected[i], actual[i], 16);
        }
    }

    @Test
    public void replacesTheBackgroundAndKeepsThePerson() {
        BackgroundColorProcessor processor = new BackgroundColorProcessor(Color.GREEN);
        VideoFrame result = processor.onFrameCaptured(frame(123456789L));
        assertEquals(WIDTH, result.getBuffer().getWidth());
        assertEquals(HEIGHT, result.getBuffer().getHeight());
        assertEquals(BackgroundColorExample.ROTATION, result.getRotation());
        assertEquals(123456789L, result.getTimestampNs());
        assertYuv(GREEN_YUV, result, 4, 4);
        assertYuv(YELLOW_YUV, result, WIDTH / 2, HEIGHT / 2);
    }

    @Test
    public void newColourTakesEffectOnTheNextFrame() {
        BackgroundColorProcessor processor = new BackgroundColorProcessor(Color.GREEN);
        // The first frame is processed in green before the change, so the next assertion shows
        // that a colour set between frames applies to the frame that follows.
        processor.onFrameCaptured(frame(1));
        processor.setBackgroundColor(Color.BLUE);
        assertYuv(BLUE_YUV, processor.onFrameCaptured(frame(2)), 4, 4);
    }

    @Test
    public void nullFrameGivesNull() {
        assertNull(new BackgroundColorProcessor(Color.GREEN).onFrameCaptured(null));
    }
}
