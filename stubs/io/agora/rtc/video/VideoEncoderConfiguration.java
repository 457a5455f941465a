/*
 * Holds the encoder settings for tests to read; its frame-rate enum has only 15 fps, unlike the
 * SDK's, which offers more.
 */
package io.agora.rtc.video;

/** Stand-in for the Agora RTC engine's video encoder configuration. */
public class VideoEncoderConfiguration {

    public static class VideoDimensions {
        public final int width;
        public final int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final VideoDimensions VD_840x480 = new VideoDimensions(840, 480);

    public enum FRAME_RATE {
        FRAME_RATE_FPS_15(15);

        public final int fps;

        FRAME_RATE(int fps) {
            this.fps = fps;
        }
    }

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_FIXED_PORTRAIT
    }

    public final VideoDimensions dimensions;
    public final int frameRate;
    /** 0 lets the engine choose. */
    public final int bitrate;
    public final ORIENTATION_MODE orientationMode;

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate, ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate.fps;
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
