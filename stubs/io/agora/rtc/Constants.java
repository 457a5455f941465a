package io.agora.rtc;

/** Stand-in for the Agora RTC engine's constants that the components use. */
public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
}
