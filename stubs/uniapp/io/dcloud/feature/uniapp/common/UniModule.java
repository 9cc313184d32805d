/*
 * Stand-in for the uni-app runtime (served by no registry): the base class of a native module. The
 * host attaches the page instance and hands on the activity's permission results and its
 * destruction.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    protected UniSDKInstance mUniSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
