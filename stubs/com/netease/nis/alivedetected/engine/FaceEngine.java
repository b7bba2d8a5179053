package com.netease.nis.alivedetected.engine;

/**
 * Stand-in for the native face engine (the libraries that CameraPreview loads), which no package
 * can stand in for. It can't see faces: the first byte of an NV21 frame carries the id of the
 * action that the face performs, and any other value means no face.
 */
public class FaceEngine {
    public static final int NO_FACE = -1;

    public static int detect(byte[] nv21, int width, int height) {
        return nv21.length > 0 && nv21[0] >= 0 && nv21[0] <= 4 ? nv21[0] : NO_FACE;
    }
}
