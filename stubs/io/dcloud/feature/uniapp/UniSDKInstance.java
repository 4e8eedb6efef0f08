// Stand-in for the uni-app runtime (not served by any registry): the page instance that the runtime
// hands to a module; it only gives the page's Activity.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
