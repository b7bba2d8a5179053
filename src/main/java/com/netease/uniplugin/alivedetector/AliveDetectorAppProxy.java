/*
 * Registers the CameraPreview component as "camera_preview" with the uni-app engine when the
 * application is created; sub-process creation does nothing, and a registration failure is only
 * printed.
 */
package com.netease.uniplugin.alivedetector;

import android.app.Application;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

public class AliveDetectorAppProxy implements UniAppHookProxy {
    @Override
    public void onSubProcessCreate(Application application) {

    }

    @Override
    public void onCreate(Application application) {
        try {
            UniSDKEngine.registerComponent("camera_preview", CameraPreview.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
