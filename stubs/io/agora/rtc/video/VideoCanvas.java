package io.agora.rtc.video;

import android.view.View;

/** Stand-in for the Agora RTC engine's canvas: the view that shows one user's video, uid 0 the local one. */
public class VideoCanvas {

    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
