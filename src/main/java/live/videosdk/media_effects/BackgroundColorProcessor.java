/*
 * Replaces everything except the person in a camera frame with one solid color. onFrameCaptured
 * converts the frame from I420 to NV21, compresses it to JPEG, and decodes that into a Bitmap.
 * applyVirtualBackgroundAsync runs ML Kit selfie segmentation on the Bitmap and paints the masked
 * person over a filled background. The result is uploaded as a GL texture on the
 * SurfaceTextureHelper thread and converted back to I420. onFrameCaptured blocks on a
 * CompletableFuture until that chain finishes. The static nv21Data buffer and the per-frame fields
 * are shared across calls, so frames are expected to arrive one at a time.
 */
package live.videosdk.media_effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import live.videosdk.rtc.android.lib.PeerConnectionUtils;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class BackgroundColorProcessor implements VideoFrameProcessor {
    /**
     * Owns the thread and EGL context where texture upload and YUV conversion run.
     */
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final Segmenter segmenter;
    private Bitmap resultBitmap;
    Canvas canvas;
    InputImage image;
    ByteBuffer mask;
    /**
     * ARGB background color, read when each frame's background is built, so setBackgroundColor
     * takes effect from the next frame on.
     */
    int color;

    public void setBackgroundColor(int color) {
        this.color = color;
    }

    /**
     * The helper thread is named after the constructing thread plus a suffix, and shares the EGL
     * context from PeerConnectionUtils.
     */
    public BackgroundColorProcessor(int color) {
        this.color = color;
        String threadName = Thread.currentThread().getName() + "_texture_camera_thread";
        surfaceTextureHelper = SurfaceTextureHelper.create(threadName, PeerConnectionUtils.getEglContext());

        SelfieSegmenterOptions options = new SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                .build();
        // STREAM_MODE tells the segmenter that consecutive calls come from one video stream.
        segmenter = Segmentation.getClient(options);
    }

    @Override
    public VideoFrame onFrameCaptured(VideoFrame videoFrame) {
        if (videoFrame != null) {

            VideoFrame.I420Buffer i420Buffer = videoFrame.getBuffer().toI420();
            int frameWidth = i420Buffer.getWidth();
            int frameHeight = i420Buffer.getHeight();

            // The return value is ignored; the converted bytes are read back through the static
            // nv21Data field.
            createNV21Data(i420Buffer);

            // Safe to release here because createNV21Data has already copied every plane into
            // nv21Data.
            i420Buffer.release();

            YuvImage yuvImage = new YuvImage(nv21Data, ImageFormat.NV21, frameWidth, frameHeight, null);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 100, byteArrayOutputStream);
            // nv21Data is reused to hold the JPEG bytes, then cleared once they are decoded.
            nv21Data = byteArrayOutputStream.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            final Bitmap inputBitmap = BitmapFactory.decodeByteArray(nv21Data, 0, nv21Data.length, options);

            nv21Data = null;

            try {
                byteArrayOutputStream.close();
                byteArrayOutputStream.flush();
            } catch (IOException ignore) {
            }

            // Below API 24 no future exists, so the method returns null for every frame.
            CompletableFuture<VideoFrame> futureFrame = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                futureFrame = new CompletableFuture<>();
            }

            final CompletableFuture<VideoFrame> finalFutureFrame = futureFrame;
            // The listener is invoked from the segmenter's success or failure callback, while this
            // thread waits at futureFrame.get().
            applyVirtualBackgroundAsync(inputBitmap, new OnBackgroundAppliedListener() {
                @Override
                public void onBackgroundApplied(Bitmap bitmap) {
                    // The input Bitmap is finished with once segmentation has produced a result or
                    // failed.
                    inputBitmap.recycle();

                    if (bitmap != null) {
                        final YuvConverter yuvConverter = new YuvConverter();
                        int[] textures = new int[1];
                        // Wraps a texture as an RGB TextureBuffer whose release and conversion are
                        // tied to the helper thread's handler and this YuvConverter.
                        final TextureBufferImpl textureBuffer = new TextureBufferImpl(
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                VideoFrame.TextureBuffer.Type.RGB,
                                textures[0],
                                new Matrix(),
                                surfaceTextureHelper.getHandler(),
                                yuvConverter,
                                null);

                        // GL calls need the helper thread, which holds the current EGL context.
                        surfaceTextureHelper.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                                        GLES20.GL_NEAREST);
                                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                                        GLES20.GL_NEAREST);
                                // Uploads the composited Bitmap into the 2D texture currently
                                // bound on this thread.
                                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

                                VideoFrame.I420Buffer i420Buf = yuvConverter.convert(textureBuffer);
                                // Rotation and timestamp are copied from the input frame, so the
                                // output stays in sync with the capture.
                                VideoFrame outputFrame = new VideoFrame(i420Buf, videoFrame.getRotation(),
                                        videoFrame.getTimestampNs());

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    yuvConverter.release();
                                    // new Handler() binds to this helper thread's looper, so the
                                    // I420 buffer is released there one second later, after the
                                    // caller has had time to use it.
                                    new Handler().postDelayed(()-> i420Buf.release(), 1000);
                                    bitmap.recycle();
                                    textureBuffer.release();
                                    // Completing the future wakes the thread blocked in
                                    // onFrameCaptured.
                                    finalFutureFrame.complete(outputFrame);
                                }
                            }
                        });
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Completing with null keeps the caller from waiting forever when
                            // segmentation fails.
                            finalFutureFrame.complete(null);
                        }
                    }
                }
            });

            try {
                VideoFrame frame = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    frame = futureFrame.get();
                }
                return frame;
            } catch (InterruptedException | ExecutionException e) {
                Log.e("BackgroundProcessor", "Error waiting for background processing", e);
                return null;
            }
        } else
            return null;
    }

    static byte[] nv21Data;
    /**
     * Y rows are copied without their stride padding; each chroma row is then written as width
     * bytes of interleaved V,U pairs. For 640x480, ySize is 307200, chromaHeight is 240, and the
     * buffer is 307200 + 640*240 = 460800 bytes.
     */
    private static byte[] createNV21Data(VideoFrame.I420Buffer buffer) {
        int ySize;
        int width = buffer.getWidth();
        int height = buffer.getHeight();

        int chromaStride = width;
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;

        ySize = width * height;

        ByteBuffer nv21Buffer = ByteBuffer.allocate(ySize + chromaStride * chromaHeight);
        nv21Data = nv21Buffer.array();
        nv21Buffer.clear();

        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();

        int strideY = buffer.getStrideY();
        int strideU = buffer.getStrideU();
        int strideV = buffer.getStrideV();

        // Copy Y channel
        for (int i = 0; i < height; i++) {
            dataY.position(i * strideY);
            dataY.get(nv21Data, i * width, width);
        }

        // Copy UV channels
        for (int i = 0; i < chromaHeight; i++) {
            for (int j = 0; j < chromaWidth; j++) {
                // NV21 puts V before U in each pair, at offsets 2j and 2j+1.
                nv21Data[ySize + i * chromaStride + 2 * j] = dataV.get(i * strideV + j);
                nv21Data[ySize + i * chromaStride + 2 * j + 1] = dataU.get(i * strideU + j);
            }
        }

        return nv21Data;
    }
    /**
     * Maps each float foreground confidence to white with that confidence as alpha. For example,
     * 0.5 gives (int)127.5 = 127. Below API 24 it returns an empty array.
     */
    private int[] maskColorsFromByteBuffer(ByteBuffer byteBuffer, int width, int height) {
        int[] colors = new int[0];
        int totalPixels = width * height;
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        float[] foregroundConfidenceArray = new float[totalPixels];
        // Reads exactly width*height floats starting at the buffer's current position, which is
        // why the caller rewinds it first.
        floatBuffer.get(foregroundConfidenceArray);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            colors = IntStream.range(0, totalPixels)
                    .parallel()
                    .map(i -> {
                        int alpha = (int) (foregroundConfidenceArray[i] * 255);
                        return Color.argb(alpha, 255, 255, 255);
                    })
                    .toArray();
        }
        return colors;
    }

    /**
     * Builds a solid-color layer the size of the frame, segments the frame, and hands the
     * composited Bitmap, or null on failure or null input, to the listener.
     */
    private void applyVirtualBackgroundAsync(Bitmap videoFrameBitmap, final OnBackgroundAppliedListener listener) {

        if(videoFrameBitmap != null) {
            int width = videoFrameBitmap.getWidth();
            int height = videoFrameBitmap.getHeight();
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, color);
            Bitmap backgroundBitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);

            image = InputImage.fromBitmap(videoFrameBitmap, 0);
            segmenter.process(image).addOnSuccessListener(segmentationMask -> {

                resultBitmap = Bitmap.createBitmap(videoFrameBitmap.getWidth(), videoFrameBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(resultBitmap);

                canvas.drawBitmap(backgroundBitmap, 0, 0, null);

                mask = segmentationMask.getBuffer();
                int maskWidth = segmentationMask.getWidth();
                int maskHeight = segmentationMask.getHeight();
                // The mask buffer must start at position 0 so the floats line up with pixel
                // indices.
                mask.rewind();

                int[] colorsFromMask = maskColorsFromByteBuffer(mask, maskWidth, maskHeight);
                Bitmap confidenceMask = Bitmap.createBitmap(colorsFromMask, maskWidth, maskHeight,
                        Bitmap.Config.ARGB_8888);

                Paint paint = new Paint();

                Bitmap outputBitmap = Bitmap.createBitmap(videoFrameBitmap.getWidth(),
                        videoFrameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas outputCanvas = new Canvas(outputBitmap);

                outputCanvas.drawBitmap(videoFrameBitmap, 0, 0, null);
                // DST_IN keeps the frame pixels already drawn and scales their alpha by the mask's
                // alpha. Confidence 1 leaves a pixel opaque; confidence 0 makes it fully
                // transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                outputCanvas.drawBitmap(confidenceMask, 0, 0, paint);
                paint.setXfermode(null);

                // The masked person is drawn over the color layer, so low-confidence areas show
                // the background color.
                canvas.drawBitmap(outputBitmap, 0, 0, null);

                if (mask != null) {
                    mask.clear();
                    mask = null;
                }
                // Ownership of resultBitmap passes to the listener, which recycles it after
                // upload; the field is only cleared here.
                listener.onBackgroundApplied(resultBitmap);
                if (resultBitmap != null) {
                    resultBitmap = null;
                }
                // Intermediates are recycled only after the listener returns, since it reads
                // resultBitmap, which was drawn from them.
                confidenceMask.recycle();
                outputBitmap.recycle();
                backgroundBitmap.recycle();
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e("BackgroundProcessor", "Error applying effect to video frame", e);
                    // Passing null lets the waiting caller's future complete with null.
                    listener.onBackgroundApplied(null);
                }
            });
        } else {
            listener.onBackgroundApplied(null);
        }
    }

    public interface OnBackgroundAppliedListener {
        void onBackgroundApplied(Bitmap bitmap);
    }
}
