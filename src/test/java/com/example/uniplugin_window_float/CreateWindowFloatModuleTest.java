/*
 * Drives CreateWindowFloatModule the way a page would: each test opens a Robolectric Activity,
 * gives the module a UniSDKInstance over it, calls showWindowFloat with a JSON object of call
 * parameters and a recording callback, then checks three things. These are the overlay window in
 * the shadow window manager, the fields left on the static RtcEngine.engine, and the answers the
 * callback got. Closing is checked by clicking a button in the window. A remote user joining or
 * leaving is played by calling the engine config's event handler directly.
 */
package com.example.uniplugin_window_float;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VirtualBackgroundSource;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CreateWindowFloatModuleTest {
    private Activity activity;
    private CreateWindowFloatModule module;
    // what the page's callback got, and whether each answer kept it alive
    private final List<JSONObject> payloads = new ArrayList<>();
    /**
     * Parallel to payloads: entry i is true when answer i came through invokeAndKeepAlive and
     * false when it came through invoke.
     */
    private final List<Boolean> keptAlive = new ArrayList<>();
    /**
     * Both methods cast the answer to JSONObject, so any other type of answer fails the test with
     * a ClassCastException.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) {
            payloads.add((JSONObject) data);
            keptAlive.add(false);
        }

        public void invokeAndKeepAlive(Object data) {
            payloads.add((JSONObject) data);
            keptAlive.add(true);
        }
    };

    @Before
    public void setUp() {
        // RtcEngine.engine is static and outlives a test; clearing it here lets a test assert null
        // to prove no engine was made this time.
        RtcEngine.engine = null;
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new CreateWindowFloatModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /**
     * Builds the five parameters that aMissingParameterIsNamedAndNothingStarts removes one at a
     * time; doctorUserId 7 becomes the uid used to join the channel.
     */
    private static JSONObject call() {
        JSONObject ts = new JSONObject();
        ts.put("consultationId", "c1");
        ts.put("appId", "app");
        ts.put("channelToken", "tok");
        ts.put("conferenceId", "room");
        ts.put("doctorUserId", 7);
        return ts;
    }

    /**
     * Returns the first added view of type TYPE_APPLICATION_OVERLAY, or null when none exists,
     * which the tests read as "no floating window".
     */
    private View overlay() {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return v;
            }
        }
        return null;
    }

    private View open(JSONObject ts) {
        module.showWindowFloat(ts, callback);
        return overlay();
    }

    @Test
    public void showWindowFloatOpensTheWindowAndJoinsTheCall() {
        View window = open(call());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(480, lp.height);
        // On a screen 1080 pixels wide the window starts at x = 1080 - 360 = 720, y = 300, sized
        // 300 by 480.
        assertEquals(dm.widthPixels - 360, lp.x);
        assertEquals(300, lp.y);

        RtcEngine engine = RtcEngine.engine;
        assertEquals("app", engine.config.mAppId);
        assertNotNull(engine.config.mEventHandler);
        assertTrue(engine.video && engine.preview);
        assertEquals("room", engine.channel);
        assertEquals("tok", engine.token);
        assertEquals(7, engine.uid);
        // The local canvas uses uid 0, and its view sits inside local_video_fm in the overlay.
        assertEquals(0, engine.localCanvas.uid);
        assertSame(window.findViewById(R.id.local_video_fm), engine.localCanvas.view.getParent());
        assertNull(engine.remoteCanvas);

        assertEquals(1, payloads.size());
        assertEquals(0, payloads.get(0).getIntValue("code"));
        assertEquals(2, payloads.get(0).getIntValue("type"));
        assertEquals("c1", payloads.get(0).getString("consultationId"));
        // The first answer (code 0, type 2) keeps the callback alive because the closing answer
        // comes later through the same callback.
        assertTrue(keptAlive.get(0));
    }

    @Test
    public void aPatientAlreadyInTheCallIsShownAtOnce() {
        JSONObject ts = call();
        ts.put("patientUserId", 42);
        View window = open(ts);
        assertEquals(42, RtcEngine.engine.remoteCanvas.uid);
        assertSame(window.findViewById(R.id.remote_video), RtcEngine.engine.remoteCanvas.view);
    }

    @Test
    public void virtualBackgroundUsesTheGivenImage() {
        JSONObject ts = call();
        ts.put("VirtualBg", "bg.png");
        open(ts);
        assertTrue(RtcEngine.engine.virtualBackground);
        assertEquals("bg.png", RtcEngine.engine.backgroundSource.source);
        assertEquals(VirtualBackgroundSource.BACKGROUND_IMG, RtcEngine.engine.backgroundSource.backgroundSourceType);
    }

    @Test
    public void aMissingParameterIsNamedAndNothingStarts() {
        for (String key : new String[] {"consultationId", "appId", "channelToken", "conferenceId", "doctorUserId"}) {
            JSONObject ts = call();
            ts.remove(key);
            assertNull(open(ts));
            // The toast text ends with the missing key after a colon, so each of the five keys is
            // reported by name.
            assertEquals("缺少必要参数:" + key, ShadowToast.getTextOfLatestToast());
        }
        // A null parameter object, and then a refused overlay permission, each get their own
        // toast; no engine and no answer exist after any of these cases.
        assertNull(open(null));
        assertEquals("缺少必要参数", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(false);
        assertNull(open(call()));
        assertEquals("缺少悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertNull(RtcEngine.engine);
        assertTrue(payloads.isEmpty());
    }

    @Test
    public void anEngineThatCannotBeMadeAnswersMinusTwo() {
        JSONObject ts = call();
        // An empty appId makes RtcEngine.create return null; the module answers -2 through invoke,
        // ending the callback, and leaves no overlay.
        ts.put("appId", "");
        open(ts);
        assertEquals(-2, payloads.get(0).getIntValue("code"));
        assertFalse(keptAlive.get(0));
        assertNull(overlay());
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0, which is enough for the window's touch
        // handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void draggingMovesTheWindowWithinTheScreen() {
        View window = open(call());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = lp.x;
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 150, 130);
        lp = (WindowManager.LayoutParams) window.getLayoutParams();
        // Down at (100,100), then move to (150,130), shifts the window by (50,30), so y goes from
        // 300 to 330.
        assertEquals(x + 50, lp.x);
        assertEquals(330, lp.y);

        // A move far past the screen is clamped to widthPixels - 300 and heightPixels - 480,
        // keeping the whole window on screen.
        touch(window, MotionEvent.ACTION_MOVE, 5000, 5000);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        lp = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(dm.widthPixels - 300, lp.x);
        assertEquals(dm.heightPixels - 480, lp.y);
    }

    @Test
    public void aTapShowsTheButtonsForOneSecond() throws InterruptedException {
        View window = open(call());
        View enter = window.findViewById(R.id.enter_uni);
        View exit = window.findViewById(R.id.exit);
        window.performClick();
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals(View.VISIBLE, exit.getVisibility());
        // Sleeps 1100 ms, just past the one-second display time, then idles the main looper so
        // whatever was posted runs.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, enter.getVisibility());
        assertEquals(View.GONE, exit.getVisibility());
    }

    /**
     * Opens a window, clicks the given button and checks the shared shutdown: preview, video and
     * audio off, channel left, engine destroyed, overlay removed. The second answer must come
     * through invoke, ending the callback.
     */
    private JSONObject close(int button) {
        View window = open(call());
        // The engine is kept in a local because destroy sets RtcEngine.engine to null.
        RtcEngine engine = RtcEngine.engine;
        window.findViewById(button).performClick();
        assertFalse(engine.preview || engine.video || engine.audio);
        assertTrue(engine.left && engine.destroyed);
        assertNull(overlay());
        assertFalse(keptAlive.get(1));
        return payloads.get(1);
    }

    @Test
    public void theEnterButtonEndsTheCallAndGoesBackToThePage() {
        JSONObject answer = close(R.id.enter_uni);
        assertEquals(0, answer.getIntValue("code"));
        // The enter button answers type 1 with the call's identifiers; the exit button answers
        // type 9.
        assertEquals(1, answer.getIntValue("type"));
        assertEquals("c1", answer.getString("consultationId"));
        assertEquals(7, answer.getIntValue("doctorUserId"));
        assertEquals("room", answer.getString("conferenceId"));
    }

    @Test
    public void theExitButtonHangsUp() {
        assertEquals(9, close(R.id.exit).getIntValue("type"));
    }

    @Test
    public void aJoiningPatientIsShownOnTheUiThreadAndForgottenWhenGone() throws Exception {
        View window = open(call());
        RtcEngine engine = RtcEngine.engine;
        // onUserJoined arrives on another thread; the remote canvas stays null until the main
        // looper is idled, showing the setup is posted to the UI thread.
        Thread service = new Thread(() -> engine.config.mEventHandler.onUserJoined(42, 0));
        service.start();
        service.join();
        assertNull(engine.remoteCanvas);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, engine.remoteCanvas.uid);
        assertSame(window.findViewById(R.id.remote_video), engine.remoteCanvas.view);

        engine.config.mEventHandler.onUserOffline(42, 0);
        // Reflection reads the private patientUserId, which onUserOffline is expected to reset to
        // 0.
        java.lang.reflect.Field patient = CreateWindowFloatModule.class.getDeclaredField("patientUserId");
        patient.setAccessible(true);
        assertEquals(0, patient.getInt(module));
    }

    @Test
    public void testAsyncFuncAnswersOnlyWithACallback() {
        module.testAsyncFunc(new JSONObject(), callback);
        assertEquals("success trump", payloads.get(0).getString("code"));
        // A null callback gets no answer and throws nothing, so payloads still holds one entry.
        module.testAsyncFunc(new JSONObject(), null);
        assertEquals(1, payloads.size());
    }
}
