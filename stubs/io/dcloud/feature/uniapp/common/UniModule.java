// Stands in for the uni-app runtime, which no registry serves: the host sets mUniSDKInstance before it calls a module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
