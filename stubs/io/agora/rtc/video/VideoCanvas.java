// Stand-in for the Agora RTC SDK (a cloud call service, the camera and a video renderer; not served
// by any registry), with only the members that CreateWindowFloatModule uses.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_FIT = 2;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
