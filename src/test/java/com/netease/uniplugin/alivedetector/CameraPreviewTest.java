/*
 * Robolectric tests of the camera_preview uni-app component, driving a full detection through the
 * real AliveDetector and checking the events that reach the page's callback. Each event is a
 * JSONObject with a method name and a data object. setUp resets the detector singleton, registers
 * components through AliveDetectorAppProxy and creates the component with its NISCameraPreview.
 * Frames are fed through the camera shadow, and both loopers are drained so each step's events are
 * in place before asserting.
 */
package com.netease.uniplugin.alivedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.NISCameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
    private final List<JSONObject> events = new ArrayList<>();
    private CameraPreview component;
    private NISCameraPreview preview;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test, so it is nulled to drop the previous test's listener,
        // preview and actions.
        Field instance = AliveDetector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Application application = RuntimeEnvironment.getApplication();
        // Registers camera_preview with UniSDKEngine; without it createComponent finds no class.
        new AliveDetectorAppProxy().onCreate(application);
        component = (CameraPreview) UniSDKEngine.createComponent("camera_preview", new UniSDKInstance(application));
        preview = component.createView();
    }

    /** Calls init as a page would and returns the action ids of its onConfig event, if any. */
    private String init(String options) {
        events.clear();
        component.init(JSONObject.parseObject(options), data -> events.add((JSONObject) data));
        // The answer is posted to the main thread, so that looper must run before any events
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        // On success event 1 is onConfig holding the ids, e.g. "042"; null comes back when fewer
        // than two events arrive or event 1 carries no actions.
        return events.size() > 1 ? data(1).getString("actions") : null;
    }

    /** Feeds a frame whose face performs the action with this id (or no face) through the camera. */
    private void frame(int actionID) {
        // The face engine reads the first byte as the performed action's id; any value outside 0
        // to 4 counts as no face.
        shadowOf(preview.camera).invokePreviewCallback(new byte[]{(byte) actionID});
        // The preview handles the camera callback on its handler thread, then AliveDetector posts
        // the result to the main thread, so both loopers are drained in that order.
        shadowOf(preview.handlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String method(int index) {
        return events.get(index).getString("method");
    }

    private JSONObject data(int index) {
        return events.get(index).getJSONObject("data");
    }

    private JSONObject last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void registersComponentWithItsView() {
        assertEquals(CameraPreview.class, component.getClass());
        assertNotNull(preview);
    }

    @Test
    public void initReportsReadyAndActions() {
        String actions = init("{\"businessID\":\"demo\"}");
        assertEquals("onReady", method(0));
        assertTrue(data(0).getBooleanValue("initResult"));
        assertEquals("onConfig", method(1));
        // DetectionServer.config always issues three ids: 0, then two others.
        assertEquals(3, actions.length());

        // With no businessID the component is expected to send nothing at all.
        init("{\"timeout\":30}");
        assertTrue(events.isEmpty());

        init("{\"businessID\":\"\"}");
        assertFalse(data(0).getBooleanValue("initResult"));
        assertEquals("onError", method(1));
        // 400 is the code DetectionServer.config answers for an empty business id.
        assertEquals(400, data(1).getIntValue("code"));
    }

    @Test
    public void detectionPassesWhenActionsArePerformedInOrder() {
        String actions = init("{\"businessID\":\"demo\"}");
        component.startDetect();
        // 9 is no face, so event 3 is the no-face error carrying ACTION_ERROR's id, -1.
        frame(9);
        assertEquals("onError", method(3));
        assertEquals(-1, data(3).getIntValue("code"));
        for (char action : actions.toCharArray()) {
            frame(action - '0');
        }
        // Each onChecking names the action asked for next; the first comes from startDetect and
        // the others after each done action, so together they spell the sequence.
        StringBuilder steps = new StringBuilder();
        for (JSONObject event : events) {
            if ("onChecking".equals(event.getString("method"))) {
                steps.append(event.getJSONObject("data").getIntValue("currentStep"));
            }
        }
        assertEquals(actions, steps.toString());
        assertEquals("onChecked", last().getString("method"));
        assertTrue(last().getJSONObject("data").getBooleanValue("isPassed"));
        assertEquals(AliveDetector.mToken, last().getJSONObject("data").getString("token"));
    }

    @Test
    public void wrongActionDoesNotMoveOn() {
        String actions = init("{\"businessID\":\"demo\"}");
        component.startDetect();
        // Actions start with 0, so the second id is wrong here and adds nothing to the three
        // events onReady, onConfig and the first tip.
        frame(actions.charAt(1) - '0');
        assertEquals(3, events.size());
        frame(0);
        // Doing 0 completes step one, so the next tip asks for the second action.
        assertEquals(actions.charAt(1) - '0', data(3).getIntValue("currentStep"));
    }

    @Test
    public void timeoutSendsOverTime() {
        // timeout is in seconds: nothing fires by 999 ms, and by 1001 ms overTime has arrived and
        // the camera is released.
        init("{\"businessID\":\"demo\",\"timeout\":1}");
        component.startDetect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(3, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertEquals("overTime", last().getString("method"));
        assertEquals(null, preview.camera);
    }

    @Test
    public void stopDetectReleasesCamera() {
        init("{\"businessID\":\"demo\"}");
        component.startDetect();
        Camera camera = preview.camera;
        component.stopDetect();
        assertTrue(shadowOf(camera).isReleased());
        // Frames through the released camera's callback and a direct call both reach a stopped
        // detector and add no events.
        shadowOf(camera).invokePreviewCallback(new byte[]{0});
        preview.onPreviewFrame(new byte[]{0}, camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());
    }

    @Test
    public void destroyStopsDetector() {
        init("{\"businessID\":\"demo\",\"timeout\":1}");
        component.startDetect();
        Camera camera = preview.camera;
        component.destroy();
        assertTrue(shadowOf(camera).isReleased());
        // destroy removes the pending timeout as well, so no overTime arrives within 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, events.size());
    }
}
