/*
 * Robolectric tests of the base camera view, run through NISCameraPreview: display orientation,
 * release when the surface is lost, and the reports sent when the camera looks hooked, fails to
 * open or rejects parameters. The shadow classes below swap in failing camera behaviour for single
 * tests through @Config. DetectionServer.reports and ShadowCamera's camera list are static, so
 * setUp clears both before each test.
 */
package com.netease.nis.alivedetected.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.netease.nis.alivedetected.NISCameraPreview;
import com.netease.nis.alivedetected.server.DetectionServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewViewTest {
    private final NISCameraPreview view = new NISCameraPreview(RuntimeEnvironment.getApplication(), null);

    /**
     * Every Camera.open(int) throws, as when the camera service can't be reached.
     */
    @Implements(Camera.class)
    public static class FailingCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A camera that keeps its parameters apart from the copies it hands out and rejects new ones. */
    @Implements(Camera.class)
    public static class RejectingCamera extends ShadowCamera {
        /**
         * The Camera this shadow is bound to, needed to build Parameters that belong to it.
         */
        @RealObject
        private Camera realCamera;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Parameters has no public constructor, so reflection builds a fresh copy and
            // unflatten fills it; edits to the copy never reach the camera, since setParameters
            // always throws.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ReflectionHelpers.ClassParameter.from(Camera.class, realCamera));
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            throw new RuntimeException("setParameters failed");
        }
    }

    @Before
    public void setUp() {
        DetectionServer.reports.clear();
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void setsDisplayOrientationForFrontAndBackCamera() {
        // A front sensor at 270 and, below, a back sensor at 90 are both expected to give a
        // display orientation of 90.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        view.startPreview();
        assertEquals(90, shadowOf(view.camera).getDisplayOrientation());
        // Stopping first lets the next startPreview open a new camera using the replaced info for
        // id 0.
        view.stopPreview();

        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        view.startPreview();
        assertEquals(90, shadowOf(view.camera).getDisplayOrientation());
    }

    @Test
    public void surfaceDestroyedStopsPreview() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        view.startPreview();
        Camera camera = view.camera;
        // The same call the surface holder makes when the surface goes away.
        view.surfaceDestroyed(view.surfaceHolder);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void hookedCameraIsReportedAndNotOpened() throws Exception {
        // XposedHelpers keeps methodCache private and static, so reflection reaches it; an entry
        // for Camera#open(int) makes open look hooked to the view.
        Field field = ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedHelpers").getDeclaredField("methodCache");
        field.setAccessible(true);
        Map<String, Object> methodCache = (Map<String, Object>) field.get(null);
        methodCache.put("android.hardware.Camera#open(int)", new Object());
        try {
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
            view.startPreview();
        } finally {
            // Cleared in finally so the fake hook can't reach later tests.
            methodCache.clear();
        }
        assertNull(view.camera);
        assertTrue(DetectionServer.reports.get(0).contains("相机可能被Hook了"));
    }

    @Test
    @Config(shadows = FailingCamera.class)
    public void cameraThatFailsToOpenIsReported() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        view.startPreview();
        assertNull(view.camera);
        // Reports read "type=<type> token=...", so the prefix checks the report's type.
        assertTrue(DetectionServer.reports.get(0).startsWith("type=7"));
    }

    @Test
    @Config(shadows = RejectingCamera.class)
    public void rejectedParametersKeepTheCamerasPreviewSizeForFrames() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // An exact 480 by 640 portrait size gives the view dimensions to choose a preview size
        // from.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.startPreview();
        // The view's own parameters must end with the size the camera really uses, not the one it
        // failed to set, so frame sizes match the data delivered.
        assertEquals(view.camera.getParameters().getPreviewSize(), view.cameraParameters.getPreviewSize());
        assertTrue(DetectionServer.reports.get(0).contains("setParameters"));
    }
}
