package com.netease.nis.alivedetected.util;

import android.hardware.Camera;

import java.io.File;
import java.util.List;

public class DeviceUtils {
    /**
     * Each directory is searched for a file named su.
     */
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/"};

    // 是否有 su 命令
    public static boolean isRoot() {
        for (String dir : SU_DIRS) {
            // Only whether the file exists is checked, not whether it runs.
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    // 第一个前置摄像头，没有时用第一个摄像头
    public static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // This is also the result when there are no cameras at all.
        return 0;
    }

    /**
     * The size whose aspect ratio is nearest the view's. Camera sizes are landscape, so a portrait
     * view is compared with its width and height swapped. A view not yet measured takes the
     * largest size; no sizes give null.
     */
    public static Camera.Size getOptimalSize(List<Camera.Size> sizes, boolean isPortrait, int viewWidth, int viewHeight) {
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // A portrait 1080x1920 view gives 1920/1080 ≈ 1.78, so 1280x720 (1.78) beats 640x480
        // (1.33).
        double targetRatio = isPortrait ? (double) viewHeight / viewWidth : (double) viewWidth / viewHeight;
        for (Camera.Size size : sizes) {
            // A negative area makes the largest size the smallest diff.
            double diff = viewWidth == 0 || viewHeight == 0
                    ? -(double) size.width * size.height
                    : Math.abs((double) size.width / size.height - targetRatio);
            // Strict less-than lets ties keep the earlier size. An empty list never sets it, which
            // gives null.
            if (diff < minDiff) {
                optimalSize = size;
                minDiff = diff;
            }
        }
        return optimalSize;
    }
}
