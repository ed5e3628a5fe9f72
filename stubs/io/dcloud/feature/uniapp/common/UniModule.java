// Stand-in for uni-app's module base class (io.dcloud.feature.uniapp.common.UniModule).
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** Set by the host before it calls the module's methods. */
    public UniSDKInstance mUniSDKInstance;
}
