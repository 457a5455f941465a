package io.agora.rtc;

/**
 * Stand-in for the Agora RTC engine's callbacks. The page plays the remote side of a channel by
 * calling them on the handler that RtcEngine keeps.
 */
public abstract class IRtcEngineEventHandler {

    public static class ClientRole {
        public static final int CLIENT_ROLE_AUDIENCE = 2;
    }

    /** A remote user's first video frame has been decoded. */
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    /** A remote user has left the channel. */
    public void onUserOffline(int uid, int reason) {
    }
}
