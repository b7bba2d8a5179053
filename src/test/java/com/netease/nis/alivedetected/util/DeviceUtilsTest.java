/*
 * Checks getOptimalSize's ratio match and empty case, and getFrontCameraId's choice, against
 * Robolectric's camera shadows.
 */
package com.netease.nis.alivedetected.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void optimalSizeHasNearestRatioOfPortraitView() {
        // An opened camera is needed only to create Camera.Size inner instances.
        Camera camera = Camera.open();
        Camera.Size wide = camera.new Size(1280, 720);
        Camera.Size square = camera.new Size(800, 800);
        // Portrait 1080x1920 targets 1920/1080 ≈ 1.78; 640x480 is 0.44 off, 800x800 is 0.78 off
        // and 1280x720 is exact, so wide wins.
        Camera.Size size = DeviceUtils.getOptimalSize(Arrays.asList(camera.new Size(640, 480), square, wide), true, 1080, 1920);
        assertEquals(wide, size);
        // An empty list runs no loop iteration and returns null.
        assertNull(DeviceUtils.getOptimalSize(Collections.<Camera.Size>emptyList(), true, 1080, 1920));
    }

    @Test
    public void frontCameraIdIsFirstFrontCameraElseFirstCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        assertEquals(1, DeviceUtils.getFrontCameraId());
        // Replacing camera 1 with a back camera leaves no front camera, so id 0 is the fallback.
        ShadowCamera.addCameraInfo(1, back);
        assertEquals(0, DeviceUtils.getFrontCameraId());
    }
}
