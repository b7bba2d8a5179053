/*
 * Drives one action-based liveness check whose state is touched on the main thread. init fetches a
 * token and an action list from DetectionServer and posts the parsed list to the listener.
 * startDetect then starts the preview, shows the first action's tip and arms a timeout. Each
 * preview frame is scored by FaceEngine on the caller's thread, and the resulting id is posted to
 * the main thread, where onAction steps through the list in order. Calls go init, then startDetect
 * after onReady(true) has arrived; stopDetect or destroy ends a run.
 */
package com.netease.nis.alivedetected;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.netease.nis.alivedetected.engine.FaceEngine;
import com.netease.nis.alivedetected.server.DetectionServer;
import com.netease.nis.basesdk.Logger;

/**
 * Runs an action-based alive detection: asks the server for a token and the actions, asks the
 * person for each action in turn, checks the camera's frames with the face engine and lets the
 * server check the actions done. Listener calls arrive on the main thread.
 */
public class AliveDetector {
    // 当前检测的 token，上报时使用
    public static String mToken;
    private static AliveDetector instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires timeOut ms after startDetect unless stopDetect removes it first; it stops the run
     * before telling the listener, so later frames are ignored.
     */
    private final Runnable overTime = new Runnable() {
        @Override
        public void run() {
            Logger.d("检测超时");
            stopDetect();
            listener.onOverTime();
        }
    };
    /**
     * Milliseconds, as handed to postDelayed; read only when startDetect arms the timeout, so a
     * change applies to the next run.
     */
    private long timeOut = 30000;
    private DetectedListener listener;
    private NISCameraPreview preview;
    /**
     * Null until the server's answer has been parsed on the main thread; startDetect refuses to
     * run while it is null.
     */
    private ActionType[] actions;
    /**
     * Ids of the actions done so far, one digit each, so its length is also the index of the
     * action expected next and its text matches the server's action string, e.g. "03" after two
     * steps of "031".
     */
    private final StringBuilder actionsDone = new StringBuilder();
    private boolean detecting;
    /**
     * Set while frames keep showing no face, so the no-face tip is sent once per run of such
     * frames, not once per frame.
     */
    private boolean noFace;

    public static synchronized AliveDetector getInstance() {
        if (instance == null) {
            instance = new AliveDetector();
        }
        return instance;
    }

    public void setDebugMode(boolean isDebug) {
        Logger.setDebugMode(isDebug);
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public void setDetectedListener(DetectedListener listener) {
        this.listener = listener;
    }

    /** Asks the server for the detection's token and actions; the answer reaches the listener later. */
    public void init(Context context, NISCameraPreview preview, String businessId) {
        this.preview = preview;
        // Cleared first so a run can't start on the previous answer's actions before this answer
        // is parsed.
        actions = null;
        // Blocks the calling thread for the server's answer; mToken becomes null when the answer
        // carries no token, as on an error.
        final JSONObject answer = DetectionServer.config(businessId);
        mToken = answer.getString("token");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no listener the answer is dropped and actions stays null, so startDetect
                // won't run.
                if (listener == null) {
                    return;
                }
                if (answer.getIntValue("code") != 200) {
                    Logger.e("初始化失败：" + answer.getString("msg"));
                    listener.onReady(false);
                    listener.onError(answer.getIntValue("code"), answer.getString("msg"), mToken);
                    return;
                }
                // E.g. "031" gives straight ahead, open mouth, then turn right.
                String ids = answer.getString("actions");
                actions = new ActionType[ids.length()];
                for (int i = 0; i < actions.length; i++) {
                    // ids 0 to 4 are the first five ActionTypes in order
                    actions[i] = ActionType.values()[ids.charAt(i) - '0'];
                }
                listener.onReady(true);
                listener.onActionCommands(actions);
            }
        });
    }

    public void startDetect() {
        if (actions == null) {
            Logger.e("未初始化成功，无法开始检测");
            return;
        }
        // Resets progress from any earlier run; listener and preview must already be set, as
        // neither is checked here.
        actionsDone.setLength(0);
        noFace = false;
        detecting = true;
        preview.startPreview();
        listener.onStateTipChanged(actions[0], actions[0].getTip());
        mainHandler.postDelayed(overTime, timeOut);
    }

    /** Called on the preview's worker thread for each frame; the result is handled on the main thread. */
    public void onPreviewFrame(byte[] data, int width, int height) {
        // The engine runs on the calling thread and only the id is posted, so detection state is
        // read and changed only on the main thread.
        final int actionID = FaceEngine.detect(data, width, height);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onAction(actionID);
            }
        });
    }

    private void onAction(int actionID) {
        // Frames posted before stopDetect can still arrive afterwards; they are dropped here.
        if (!detecting) {
            return;
        }
        if (actionID == FaceEngine.NO_FACE) {
            if (!noFace) {
                noFace = true;
                listener.onStateTipChanged(ActionType.ACTION_ERROR, ActionType.ACTION_ERROR.getTip());
            }
            return;
        }
        // Any face frame ends the no-face run, so losing the face again shows the tip again.
        noFace = false;
        // A wrong action is ignored, not counted against the person; only the expected id
        // advances.
        if (actionID != actions[actionsDone.length()].getActionID()) {
            return;
        }
        actionsDone.append(actionID);
        // Trace for actions 0,3,1: id 0 gives "0" and the open-mouth tip; id 3 gives "03" and the
        // turn-right tip; id 1 gives "031", whose length 3 ends the run.
        if (actionsDone.length() < actions.length) {
            ActionType next = actions[actionsDone.length()];
            listener.onStateTipChanged(next, next.getTip());
            return;
        }
        // Stopping before the callbacks cancels the timeout and keeps further frames from
        // counting; DetectionServer.check removes the token's sequence, so a second check of it
        // fails.
        stopDetect();
        listener.onCheck();
        listener.onPassed(DetectionServer.check(mToken, actionsDone.toString()), mToken);
    }

    public void stopDetect() {
        detecting = false;
        mainHandler.removeCallbacks(overTime);
        // Null before init and after destroy.
        if (preview != null) {
            preview.stopPreview();
        }
    }

    public void destroy() {
        stopDetect();
        // A later init sets the preview again, but the listener must be set anew or init's answer
        // is dropped.
        listener = null;
        preview = null;
    }
}
