// Stand-in for the Agora RTC SDK (a cloud call service, the camera and a video renderer; not served
// by any registry), with only the members that CreateWindowFloatModule uses.
package io.agora.rtc;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
