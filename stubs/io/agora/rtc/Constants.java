// Stand-in for the Agora RTC SDK (a cloud call service, the camera and a video renderer; not served
// by any registry), with only the members that CreateWindowFloatModule uses.
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
}
