package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app engine's page instance, which no registry serves: it holds the page's
 * Context.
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
