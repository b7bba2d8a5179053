/*
 * Uni-app component that hosts an NISCameraPreview and exposes liveness detection to JavaScript
 * through init, startDetect and stopDetect. init must run first: it builds the listener, stores
 * the JavaScript callback and configures the shared AliveDetector with the preview view, and the
 * other methods do nothing until a detector exists. Each detector event except onCheck becomes a
 * JSON object with a "method" name and, for most events, a "data" object, sent through that one
 * callback, which is kept alive for repeated use.
 */
package com.netease.uniplugin.alivedetector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.ActionType;
import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.DetectedListener;
import com.netease.nis.alivedetected.NISCameraPreview;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class CameraPreview extends UniComponent<NISCameraPreview> {

    private NISCameraPreview cameraPreview;
    private AliveDetector aliveDetector;
    private DetectedListener detectedListener;
    private UniJSCallback jsCallback;

    private static final String TAG = "Alive";

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("nenn");
        System.loadLibrary("alive_detected");
    }

    public CameraPreview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
    }

    public CameraPreview(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData componentData) {
        super(instance, parent, type, componentData);
    }

    @Override
    protected NISCameraPreview initComponentHostView(Context context) {
        // The layout's root view must be an NISCameraPreview, otherwise the cast throws.
        cameraPreview = (NISCameraPreview) LayoutInflater.from(context).inflate(R.layout.preview_layout, null);
        return cameraPreview;
    }

    @UniJSMethod
    public void init(JSONObject options, UniJSCallback callback) {
        // The listener reads jsCallback only when an event fires, so building it before the
        // callback is stored still works.
        initListener();
        this.jsCallback = callback;
        String businessId;
        int timeout;
        boolean isDebug;
        // Without businessID, init logs and returns: the callback is stored but no detector is set
        // up, so startDetect and stopDetect stay no-ops.
        if (!options.containsKey("businessID")) {
            Log.e(TAG, "业务id不能为空");
            return;
        } else {
            businessId = options.getString("businessID");
        }
        if (options.containsKey("timeout")) {
            timeout = options.getIntValue("timeout");
        } else {
            //默认30s
            timeout = 30;
        }
        if (options.containsKey("isDebug")) {
            isDebug = options.getBooleanValue("isDebug");
        } else {
            isDebug = false;
        }
        aliveDetector = AliveDetector.getInstance();
        aliveDetector.setDebugMode(isDebug);
        // The timeout is given in seconds: 30 becomes 30000 ms. A value of 0 skips setTimeOut and
        // keeps the detector's own timeout.
        if (timeout != 0) {
            aliveDetector.setTimeOut(timeout * 1000L);
        }
        // The detector gets the preview view and business ID first; the listener is attached after
        // init.
        aliveDetector.init(getContext(), cameraPreview, businessId);
        aliveDetector.setDetectedListener(detectedListener);

        Log.d(TAG, "component init");
    }

    @UniJSMethod
    public void startDetect() {
        if (aliveDetector != null) {
            aliveDetector.startDetect();
        }

        Log.d(TAG, "component startDetect");
    }

    @UniJSMethod
    public void stopDetect() {
        Log.d(TAG, "enter component stopDetect");
        if (aliveDetector != null) {
            aliveDetector.stopDetect();
        }

        Log.d(TAG, "component stopDetect");
    }

    @Override
    public void destroy() {
        // The detector is destroyed before the component itself.
        if (aliveDetector != null) {
            aliveDetector.destroy();
        }
        super.destroy();
    }

    private void initListener() {
        detectedListener = new DetectedListener() {
            @Override
            public void onReady(boolean initResult) {
                Log.d(TAG, "onReady callback");
                JSONObject object = new JSONObject();
                JSONObject subObj = new JSONObject();
                subObj.put("initResult", initResult);

                object.put("method", "onReady");
                object.put("data", subObj);
                // invokeAndKeepAlive keeps the callback usable, so later events can go through the
                // same callback.
                jsCallback.invokeAndKeepAlive(object);
            }

            @Override
            public void onActionCommands(ActionType[] actionTypes) {
                Log.d(TAG, "onActionCommands callback");
                JSONObject object = new JSONObject();
                JSONObject subObj = new JSONObject();
                subObj.put("actions", buildActionCommand(actionTypes));

                object.put("method", "onConfig");
                object.put("data", subObj);
                jsCallback.invokeAndKeepAlive(object);
            }

            @Override
            public void onStateTipChanged(ActionType type, String tip) {
                Log.d(TAG, "onStateTipChanged callback");
                JSONObject object = new JSONObject();
                JSONObject subObj = new JSONObject();
                // ACTION_ERROR goes to JavaScript as onError with code -1; every other action type
                // becomes onChecking with its action ID as currentStep.
                if (type == ActionType.ACTION_ERROR) {
                    subObj.put("code", -1);
                    subObj.put("message", tip);
                    object.put("method", "onError");
                } else {
                    subObj.put("currentStep", type.getActionID());
                    subObj.put("message", tip);
                    object.put("method", "onChecking");
                }

                object.put("data", subObj);
                jsCallback.invokeAndKeepAlive(object);
            }

            @Override
            public void onPassed(boolean passed, String token) {
                Log.d(TAG, "onPassed callback");
                JSONObject object = new JSONObject();
                JSONObject subObj = new JSONObject();
                subObj.put("isPassed", passed);
                subObj.put("token", token);

                object.put("method", "onChecked");
                object.put("data", subObj);
                jsCallback.invokeAndKeepAlive(object);
            }

            @Override
            public void onCheck() {
                // Only logged; nothing is sent to JavaScript.
                Log.d(TAG, "onCheck callback");
            }

            @Override
            public void onError(int errorCode, String errorMsg, String token) {
                Log.d(TAG, "onError callback");
                JSONObject object = new JSONObject();
                JSONObject subObj = new JSONObject();
                subObj.put("code", errorCode);
                subObj.put("message", errorMsg);

                object.put("method", "onError");
                object.put("data", subObj);
                jsCallback.invokeAndKeepAlive(object);
            }

            @Override
            public void onOverTime() {
                Log.d(TAG, "onOverTime callback");
                JSONObject object = new JSONObject();
                // Carries no data object, only the method name.
                object.put("method", "overTime");
                jsCallback.invokeAndKeepAlive(object);
            }
        };
    }

    /**
     * Appends each action ID with no separator, so IDs 1 and 3 give "13"; an empty array gives the
     * empty string.
     */
    private String buildActionCommand(ActionType[] actionTypes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (ActionType type : actionTypes) {
            stringBuilder.append(type.getActionID());
        }
        if (TextUtils.isEmpty(stringBuilder)) {
            return "";
        }
        return stringBuilder.toString();
    }
}
