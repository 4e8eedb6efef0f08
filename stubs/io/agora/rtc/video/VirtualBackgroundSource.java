// Stand-in for the Agora RTC SDK (a cloud call service, the camera and a video renderer; not served
// by any registry), with only the members that CreateWindowFloatModule uses.
package io.agora.rtc.video;

public class VirtualBackgroundSource {
    public static final int BACKGROUND_IMG = 2;

    public int backgroundSourceType;
    public String source;
}
