// Stand-in for the Agora RTC SDK (a cloud call service, the camera and a video renderer; not served
// by any registry), with only the members that CreateWindowFloatModule uses.
// It keeps what it is asked in plain fields and reports joining and leaving the channel to the
// event handler of its config.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtc.video.VirtualBackgroundSource;

public class RtcEngine {
    // the shared engine, from the latest create until destroy
    public static RtcEngine engine;

    public final RtcEngineConfig config;
    public VideoEncoderConfiguration encoderConfiguration;
    public boolean video, audio = true, preview, virtualBackground, left, destroyed;
    public VirtualBackgroundSource backgroundSource;
    public VideoCanvas localCanvas, remoteCanvas;
    public int channelProfile, clientRole, uid;
    public String token, channel;

    private RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    // null when no engine can be made: no context, or no app id
    public static RtcEngine create(RtcEngineConfig config) {
        if (config.mContext == null || config.mAppId == null || config.mAppId.isEmpty()) {
            return null;
        }
        engine = new RtcEngine(config);
        return engine;
    }

    public static void destroy() {
        if (engine != null) {
            engine.destroyed = true;
            engine = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        encoderConfiguration = configuration;
    }

    public void enableVideo() {
        video = true;
    }

    public void disableVideo() {
        video = false;
    }

    public void disableAudio() {
        audio = false;
    }

    public void startPreview() {
        preview = true;
    }

    public void stopPreview() {
        preview = false;
    }

    public void enableVirtualBackground(boolean enabled, VirtualBackgroundSource source) {
        virtualBackground = enabled;
        backgroundSource = source;
    }

    public void setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
    }

    public void setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvas = canvas;
    }

    public void setChannelProfile(int profile) {
        channelProfile = profile;
    }

    public void setClientRole(int role) {
        clientRole = role;
    }

    public void joinChannel(String token, String channel, String optionalInfo, int uid) {
        this.token = token;
        this.channel = channel;
        this.uid = uid;
        left = false;
        config.mEventHandler.onJoinChannelSuccess(channel, uid, 0);
    }

    public void leaveChannel() {
        left = true;
        config.mEventHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
    }
}
