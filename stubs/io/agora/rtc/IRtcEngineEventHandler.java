// Stand-in for the Agora RTC SDK (a cloud call service, the camera and a video renderer; not served
// by any registry), with only the members that CreateWindowFloatModule uses.
// The engine reports to it; a remote user joining or going offline is the service's doing, so a
// run or a test plays it by calling onUserJoined / onUserOffline on the handler that the engine keeps.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onError(int err) {
    }
}
