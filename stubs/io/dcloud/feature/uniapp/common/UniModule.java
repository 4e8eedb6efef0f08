// Stand-in for the uni-app runtime (not served by any registry): the base of a plug-in module; the
// runtime sets mUniSDKInstance before it calls the module's methods.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
