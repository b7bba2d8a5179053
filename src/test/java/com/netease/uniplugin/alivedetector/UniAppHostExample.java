package com.netease.uniplugin.alivedetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.NISCameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * The start: Robolectric plays the Android host and this class the uni-app engine's part. It
 * creates the camera_preview component of a page, runs a detection and plays the person before
 * the camera, printing each event that reaches the page's JavaScript.
 * Run it with: mvn -B test -Dtest=UniAppHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    @Test
    public void run() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // 270 is the usual mounting of a front camera, as in the other tests.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        Application application = RuntimeEnvironment.getApplication();
        // Registers the camera_preview component that createComponent looks up.
        new AliveDetectorAppProxy().onCreate(application);

        CameraPreview component = (CameraPreview) UniSDKEngine.createComponent("camera_preview", new UniSDKInstance(application));
        NISCameraPreview preview = component.createView();
        final List<JSONObject> events = new ArrayList<>();
        JSONObject options = JSONObject.parseObject("{\"businessID\":\"demo\",\"timeout\":30}");
        component.init(options, data -> {
            System.out.println("JS event: " + data);
            events.add((JSONObject) data);
        });
        // The answer to init must be delivered first, since startDetect refuses until the actions
        // are set.
        shadowOf(Looper.getMainLooper()).idle();
        component.startDetect();

        // Event 1 holds the actions only when init succeeds, and this example expects that.
        String actions = events.get(1).getJSONObject("data").getString("actions");
        for (char action : actions.toCharArray()) {
            // The face engine reads the first byte as the action id and ignores the rest.
            shadowOf(preview.camera).invokePreviewCallback(new byte[]{(byte) (action - '0'), 0, 0, 0});
            // The frame is handled on the preview's thread, then its result on the main thread.
            shadowOf(preview.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        component.stopDetect();
        // destroy stops the detector again, which does no harm after stopDetect.
        component.destroy();
    }
}
