package com.netease.nis.alivedetected;

/**
 * The actions that a detection asks for, in the order of their ids, and ACTION_ERROR for a frame
 * with no face. Each comes with the tip shown to the person.
 */
public enum ActionType {
    /**
     * AliveDetector.init turns an id digit into values()[digit], so ids 0 to 4 must stay first and
     * in id order, with ACTION_ERROR last.
     */
    ACTION_STRAIGHT_AHEAD(0, "请正对手机屏幕"),
    ACTION_TURN_HEAD_TO_RIGHT(1, "请慢慢向右转头"),
    ACTION_TURN_HEAD_TO_LEFT(2, "请慢慢向左转头"),
    ACTION_OPEN_MOUTH(3, "请张张嘴"),
    ACTION_BLINK_EYES(4, "请眨眨眼"),
    ACTION_ERROR(-1, "请把人脸移入取景框内");

    private final int actionID;
    private final String tip;

    ActionType(int actionID, String tip) {
        this.actionID = actionID;
        this.tip = tip;
    }

    public int getActionID() {
        return actionID;
    }

    public String getTip() {
        return tip;
    }
}
