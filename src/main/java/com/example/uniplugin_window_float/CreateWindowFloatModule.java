/*
 * Opens an Android overlay window from a uni-app page and runs an Agora video call inside it.
 * showWindowFloat checks the JSON arguments and the overlay permission, stores the values in
 * fields, builds and adds the draggable window, and then calls initVideo, which creates the
 * engine, shows local video, joins the channel and reports back through the stored callback. The
 * event handler records the remote uid and binds its video. Tapping the window shows the enter and
 * exit buttons for one second, and either button calls closeVideo, which tears down the engine and
 * the window and sends the final callback. The private methods read fields set by showWindowFloat,
 * so they only work after it has run.
 */
package com.example.uniplugin_window_float;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineConfig;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtc.video.VirtualBackgroundSource;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Timer;
import java.util.TimerTask;

public class CreateWindowFloatModule extends UniModule {
    //进入uni视频
    private final int ENTER_UNI_VIDEO = 1;
    //进入手机小窗视频
    private final int ENTER_PHONE_SMALL_VIDEO = 2;
    //退出视频
    private final int EXIT_VIDEO = 9;

    /**
     * Filled once in showWindowFloat and used both for the initial x position and for clamping
     * during drags.
     */
    private DisplayMetrics displayMetrics;
    /**
     * curX and curY hold the raw screen position of the current touch event; lastX and lastY hold
     * the previous one, and their difference is the drag step.
     */
    private float curX = 0;
    private float curY = 0;
    private float lastX = 0;
    private float lastY = 0;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View layoutView;
    /**
     * Stays null until initVideo creates it; showWindowFloat and closeVideo check it before
     * touching the call.
     */
    private RtcEngine mRtcEngine;
    private String channelToken = "";
    private String appId = "";
    private Button enterUni;
    private Button buttonExit;
    private String consultationId = "";
    private String conferenceId = "";
    /**
     * doctorUserId is the uid this client joins with; patientUserId is the remote uid whose video
     * is shown, and 0 means none yet.
     */
    private int doctorUserId = 0;
    private int patientUserId = 0;
    /**
     * Kept across calls so that initVideo can report its result and closeVideo can later send the
     * final result on the same callback.
     */
    private UniJSCallback jsCallback;


    /**
     * The annotation runs this on the UI thread, which addView and the view setup below need.
     */
    @UniJSMethod(uiThread = true)
    public void showWindowFloat(JSONObject ts, UniJSCallback callback) {
        // Each required key is checked on its own and stops at the first missing one with a toast;
        // patientUserId is optional.
        if (ts == null) {
            Toast.makeText(mUniSDKInstance.getContext(), "缺少必要参数", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ts.getString("consultationId") == null) {
            Toast.makeText(mUniSDKInstance.getContext(), "缺少必要参数:consultationId", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ts.getString("appId") == null) {
            Toast.makeText(mUniSDKInstance.getContext(), "缺少必要参数:appId", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ts.getString("channelToken") == null) {
            Toast.makeText(mUniSDKInstance.getContext(), "缺少必要参数:channelToken", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ts.getString("conferenceId") == null) {
            Toast.makeText(mUniSDKInstance.getContext(), "缺少必要参数:conferenceId", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ts.getString("doctorUserId") == null) {
            Toast.makeText(mUniSDKInstance.getContext(), "缺少必要参数:doctorUserId", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without the overlay permission addView throws, so the window is not opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
            Toast.makeText(mUniSDKInstance.getContext(), "缺少悬浮窗权限", Toast.LENGTH_SHORT).show();
            return;
        }
        // Fields are assigned only after every check passes, so a rejected call leaves the state
        // of an earlier call untouched.
        jsCallback = callback;
        consultationId = ts.getString("consultationId");
        appId = ts.getString("appId");
        channelToken = ts.getString("channelToken");
        conferenceId = ts.getString("conferenceId");
        doctorUserId = ts.getIntValue("doctorUserId");
        // getIntValue yields 0 for an absent key, which the check after initVideo reads as no
        // patient connected yet.
        patientUserId = ts.getIntValue("patientUserId");
        // 通过inflater获取悬浮窗布局
        layoutView = LayoutInflater.from(mUniSDKInstance.getContext()).inflate(R.layout.layout_video, null);
        // 创建WindowManager对象
        windowManager = (WindowManager) mUniSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE);
        // 获取屏幕宽高
        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        //设置布局参数
        layoutParams = new WindowManager.LayoutParams();
        // API 26及以后版本为：WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Touches outside the window go to the app below, and the window never takes key focus.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Sizes and offsets are in pixels; on a screen 1080 wide, x is 720, so the 300-wide window
        // spans 720 to 1020 and leaves a 60-pixel right margin.
        layoutParams.width = 300;
        layoutParams.height = 480;
        layoutParams.x = displayMetrics.widthPixels-360;
        layoutParams.y = 300;
        layoutParams.alpha = 0.8f;

        //绑定控制退出按钮
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlExit();
            }
        });

        // 绑定触摸监听
        layoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are relative to the screen, so they are not shifted when the
                // window itself moves under the finger.
                curX = event.getRawX();
                curY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Resetting the last point on press makes each drag start from where the
                        // finger went down rather than from the end of the previous drag.
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 根据上次移动的距离计算当前悬浮窗的 x y 坐标
                        // 然后调用updateViewLayout 刷新悬浮窗位置
                        layoutParams.x += (int) (curX - lastX);
                        layoutParams.y += (int) (curY - lastY);
                        // Clamps only the upper bound, keeping the right and bottom edges on screen;
                        // with START|TOP gravity x and y are the window's top-left offset.
                        if (layoutParams.x > displayMetrics.widthPixels - layoutParams.width) {
                            layoutParams.x = displayMetrics.widthPixels - layoutParams.width;
                        }
                        if (layoutParams.y > displayMetrics.heightPixels - layoutParams.height) {
                            layoutParams.y = displayMetrics.heightPixels - layoutParams.height;
                        }
                        lastX = curX;
                        lastY = curY;
                        windowManager.updateViewLayout(layoutView,layoutParams);
                        break;
                }
                // Returning false leaves the event to the view's own touch handling, which is what
                // delivers taps to the click listener above.
                return false;
            }
        });
        // 开启悬浮窗
        windowManager.addView(layoutView,layoutParams);
        //启动视频
        initVideo(ts);
        //如果启动前已经连接了患者，直接显示患者视频
        if(patientUserId!=0 && mRtcEngine!=null){
            setupRemoteVideo(patientUserId);
        }
    }

    //初始化视频通话
    private void initVideo(JSONObject ts){
        try{
            // A missing context ends with code -1 before any engine is created.
            if (mUniSDKInstance.getContext()==null){
                JSONObject params = new JSONObject();
                params.put("code",-1);
                params.put("msg","初始化失败:context为空");
                params.put("consultationId", consultationId);
                jsCallback.invoke(params);
                return;
            }
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = mUniSDKInstance.getContext();
            config.mAppId =appId;
            // Passing the handler through the config is what routes join, leave and error events
            // into mRtcEventHandler.
            config.mEventHandler = mRtcEventHandler;
            mRtcEngine = RtcEngine.create(config);
            if (mRtcEngine==null){
                JSONObject params = new JSONObject();
                params.put("code",-2);
                params.put("msg","初始化失败");
                params.put("consultationId", consultationId);
                windowManager.removeView(layoutView);
                jsCallback.invoke(params);
                return;
            }
            VideoEncoderConfiguration configuration = new VideoEncoderConfiguration();
            // Encodes the outgoing video in a fixed portrait orientation regardless of how the
            // device is held.
            configuration.orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
            mRtcEngine.setVideoEncoderConfiguration(configuration);
            mRtcEngine.enableVideo();
            mRtcEngine.startPreview();

            // The optional VirtualBg value is passed as the image source for a virtual background
            // behind the local user.
            if (ts.getString("VirtualBg")!=null){
                //设置背景
                VirtualBackgroundSource virtualBackgroundSource = new VirtualBackgroundSource();
                virtualBackgroundSource.backgroundSourceType = VirtualBackgroundSource.BACKGROUND_IMG;
                virtualBackgroundSource.source = ts.getString("VirtualBg");
                mRtcEngine.enableVirtualBackground(true, virtualBackgroundSource);
            }
            // The buttons are looked up here, so controlExit depends on initVideo having reached
            // this step.
            buttonExit = layoutView.findViewById(R.id.exit);
            enterUni = layoutView.findViewById(R.id.enter_uni);
            //进入uniapp前台
            enterUni.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeVideo(ENTER_UNI_VIDEO);
                }
            });
            //退出视频
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeVideo(EXIT_VIDEO);
                }
            });
            FrameLayout localVideoFrame = layoutView.findViewById(R.id.local_video_fm);
            SurfaceView localSurfaceView =  RtcEngine.CreateRendererView(mUniSDKInstance.getContext());
            localVideoFrame.addView(localSurfaceView);
            // A uid of 0 in the canvas binds the local camera preview to the surface placed in
            // local_video_fm.
            mRtcEngine.setupLocalVideo(new VideoCanvas(localSurfaceView, VideoCanvas.RENDER_MODE_FIT, 0));

            // The profile is set before the role; the broadcaster role is what lets this client
            // publish audio and video.
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER);
            // Joins the channel named by conferenceId using channelToken, with empty extra info
            // and doctorUserId as this client's uid.
            mRtcEngine.joinChannel(channelToken,conferenceId,"",doctorUserId);
            if (jsCallback!=null){
                JSONObject params = new JSONObject();
                params.put("code",0);
                // Tells the page the call is running in the floating window.
                params.put("type",ENTER_PHONE_SMALL_VIDEO);
                params.put("msg","初始化成功");
                params.put("consultationId", consultationId);
                // Keeping the callback alive lets closeVideo invoke it again when the call ends.
                jsCallback.invokeAndKeepAlive(params);
            }
        }catch (Exception e){
            Log.e("jjf","error--",e);
            // A failed step releases the engine and the window and reports as above.
            RtcEngine.destroy();
            windowManager.removeView(layoutView);
            JSONObject params = new JSONObject();
            params.put("code",-2);
            params.put("msg","初始化失败");
            params.put("consultationId", consultationId);
            jsCallback.invoke(params);
        }
    }

    /**
     * Engine events drive the remote view; only join and offline change state, while the others
     * just log.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onUserJoined(int uid, int elapsed) {
            Log.d("jjf","进入成功:"+uid);
            // The most recent user to join becomes the patient, and the single remote surface is
            // rebound to that uid.
            patientUserId = uid;
            setupRemoteVideo(uid);
        }
        @Override
        public void onUserOffline(int uid, int reason) {
            Log.d("jjf","用户离开:"+uid);
            // Only the stored uid is cleared; the remote surface keeps its last binding.
            patientUserId = 0;
        }
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.d("jjf","进入成功");
        }
        @Override
        public void onLeaveChannel(RtcStats stats) {
            Log.d("jjf","退出房间成功");
        }
        @Override
        public void onError(int err) {
            Log.d("jjf","video error: " + err);
        }
    };
    /**
     * The context is cast to an Activity so that the view binding runs on the UI thread even when
     * called from an engine event.
     */
    private void setupRemoteVideo(int uid) {
        ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                SurfaceView remoteSurfaceView = layoutView.findViewById(R.id.remote_video);
                // Puts the remote surface above the local one so both videos can be drawn in the
                // same window.
                remoteSurfaceView.setZOrderMediaOverlay(true);
                mRtcEngine.setupRemoteVideo(new VideoCanvas(remoteSurfaceView, VideoCanvas.RENDER_MODE_FIT,uid));
            }
        });
    }

    //直接关闭并移除相关组件
    private void closeVideo(int type){
        // Everything is torn down only if an engine exists; a failed init has already removed the
        // overlay window. Calling this a second time removes a view that is already gone.
        if (mRtcEngine!=null){
            // Stops preview and media, then leaves the channel before the engine is destroyed, and
            // only after that removes the window.
            mRtcEngine.stopPreview();
            mRtcEngine.disableVideo();
            mRtcEngine.disableAudio();
            mRtcEngine.leaveChannel();
            RtcEngine.destroy();
            windowManager.removeView(layoutView);
            if (jsCallback!=null){
                JSONObject params = new JSONObject();
                params.put("code",0);
                // type is ENTER_UNI_VIDEO from the enter button or EXIT_VIDEO from the exit
                // button. invoke here ends the callback kept alive at init.
                params.put("type", type);
                params.put("consultationId", consultationId);
                params.put("doctorUserId", doctorUserId);
                params.put("conferenceId", conferenceId);
                params.put("msg", "成功");
                jsCallback.invoke(params);
            }
        }
    }

    //控制显示退出
    private void controlExit(){
       // The try also covers taps that arrive before initVideo found the buttons, when they are
       // still null.
       try{
           enterUni.setVisibility(View.VISIBLE);
           buttonExit.setVisibility(View.VISIBLE);
           // Each tap starts its own timer; taps at 0 s and 0.8 s hide the buttons at 1.0 s and
           // again at 1.8 s.
           Timer timer = new Timer();
           timer.schedule(new TimerTask(){
               @Override
               public void run(){
                   ((Activity) mUniSDKInstance.getContext()).runOnUiThread(new Runnable() {
                       public void run() {
                           enterUni.setVisibility(View.GONE);
                           buttonExit.setVisibility(View.GONE);
                       }
                   });
               }
           }, 1000L);
       }catch (Exception e){

       }

    }

    // 测试
    @UniJSMethod(uiThread = true)
    public void testAsyncFunc(JSONObject options, UniJSCallback callback) {
        // Answers only when a callback is given, with a fixed code value and nothing taken from
        // options except a log line.
        if(callback!=null){
            Log.d("jjf","testAsyncFunc-2222-" + options);
            JSONObject data = new JSONObject();
            data.put("code", "success trump");
            callback.invoke(data);
        }
    }

}
