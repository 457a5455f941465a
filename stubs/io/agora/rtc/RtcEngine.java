package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Stand-in for the Agora RTC engine, a cloud media service with a camera, a microphone and a
 * renderer, which is not served here. It sends and renders nothing: it keeps what a component asks
 * of it in public fields, for the page to read, and the handler that it keeps lets the page play
 * the remote side of the channel. One engine exists at a time, reached through current().
 */
public class RtcEngine {

    private static RtcEngine sCurrent;

    public final String appId;
    public final IRtcEngineEventHandler handler;
    public boolean videoEnabled;
    public VideoEncoderConfiguration encoderConfiguration;
    public VideoCanvas localCanvas;
    public VideoCanvas remoteCanvas;
    /** The channel joined, null when none; token and uid are those it was joined with. */
    public String channel;
    public String token;
    public int uid;
    public boolean localAudioMuted;
    public int cameraSwitches;
    public int channelProfile;
    public int clientRole;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    /** Makes the engine, which takes the place of any earlier one. An empty app id is refused. */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("invalid app id");
        }
        sCurrent = new RtcEngine(appId, handler);
        return sCurrent;
    }

    /** The engine made by create, or null when none is or it was destroyed. */
    public static RtcEngine current() {
        return sCurrent;
    }

    public static void destroy() {
        sCurrent = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        encoderConfiguration = config;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        remoteCanvas = remote;
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        this.token = token;
        channel = channelName;
        uid = optionalUid;
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        token = null;
        uid = 0;
        return 0;
    }

    public int switchCamera() {
        cameraSwitches++;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }
}
