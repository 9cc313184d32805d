/*
 * Stand-in for the uni-app runtime (served by no registry): the page instance a module is attached
 * to, which gives the module its context.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
