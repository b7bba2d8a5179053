/*
 * Camera view of the detector: it keeps the base view's camera handling and forwards each preview
 * frame, with its size, to the AliveDetector singleton; the other lifecycle hooks do nothing.
 */
package com.netease.nis.alivedetected;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.netease.nis.alivedetected.preview.CameraPreviewView;

/**
 * The camera preview of the detector: each preview frame goes to AliveDetector.
 */
public class NISCameraPreview extends CameraPreviewView {

    public NISCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void onSurfaceChanged() {
    }

    @Override
    public void onPreviewFrame(Camera camera, byte[] data, int width, int height) {
        // The singleton scores the frame on this same thread and posts only the result to the main
        // thread.
        AliveDetector.getInstance().onPreviewFrame(data, width, height);
    }

    @Override
    public void onPreviewStopped() {
    }

    @Override
    public void onSurfaceDestroyed() {
    }
}
