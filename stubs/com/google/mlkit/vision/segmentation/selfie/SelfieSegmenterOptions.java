package com.google.mlkit.vision.segmentation.selfie;

/**
 * Stand-in for ML Kit's selfie segmenter options. The luminance segmenter has no state between
 * frames, so the detector mode changes nothing.
 */
public class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;

    public static class Builder {
        public Builder setDetectorMode(int detectorMode) {
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions();
        }
    }
}
