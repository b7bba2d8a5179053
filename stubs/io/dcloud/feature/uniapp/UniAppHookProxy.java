package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app engine's application hook, which no registry serves: the engine calls
 * it as the application starts.
 */
public interface UniAppHookProxy {
    void onSubProcessCreate(Application application);

    void onCreate(Application application);
}
