package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for DCloud's uni-app SDK: the page instance that a module runs in, which gives the
 * host's Context (the Activity of the page).
 */
public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
