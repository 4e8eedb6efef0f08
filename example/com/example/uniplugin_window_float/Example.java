package com.example.uniplugin_window_float;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// Does the uni-app runtime's part: starts a page (an Activity, under Robolectric), loads the module,
// calls the @UniJSMethod named by -Dmethod with the JSON object given by -Djson, and prints what the
// page would see. Not a test: `mvn test` leaves it out; the README shows how to start it.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true); // the user has allowed the overlay
        CreateWindowFloatModule module = new CreateWindowFloatModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        Method method = CreateWindowFloatModule.class.getMethod(System.getProperty("method"), JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalArgumentException(method.getName() + " is not a @UniJSMethod");
        }
        method.invoke(module, JSON.parseObject(System.getProperty("json", "{}")), new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println("callback: " + data);
            }

            public void invokeAndKeepAlive(Object data) {
                System.out.println("callback (kept alive): " + data);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        String window = "none";
        for (View view : windows.getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                window = lp.width + "x" + lp.height + " at x=" + lp.x + ", y=" + lp.y;
            }
        }
        System.out.println("floating window: " + window);
    }
}
