package live.videosdk.media_effects.shadows;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's JPEG encoder, which Robolectric lacks: compressToJpeg turns the NV21
 * data to RGB (full-range BT.601) and encodes it with javax.imageio.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    /**
     * Unlike Android's YuvImage, which throws IllegalArgumentException when quality is outside
     * 0..100 or the rectangle lies outside the image, this stub checks neither. It also reads the
     * data as NV21, V before U, whatever format the image was built with.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = realYuvImage.getYuvData();
        int stride = realYuvImage.getStrides()[0];
        int chromaStart = stride * realYuvImage.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(),
                BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int row = rectangle.top + y;
                int column = rectangle.left + x;
                int chroma = chromaStart + row / 2 * realYuvImage.getStrides()[1] + column / 2 * 2;
                image.setRGB(x, y, rgb(data[row * stride + column] & 0xff, data[chroma + 1] & 0xff,
                        data[chroma] & 0xff));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    /** Full-range BT.601: Y, U and V, each 0..255, to packed RGB. */
    public static int rgb(int luma, int u, int v) {
        u -= 128;
        v -= 128;
        return clamp(luma + 1.402f * v) << 16 | clamp(luma - 0.344f * u - 0.714f * v) << 8
                | clamp(luma + 1.772f * u);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
