package com.netease.nis.alivedetected;

/**
 * Events of a detection, called on the main thread.
 */
public interface DetectedListener {
    /**
     * On success it comes before onActionCommands, on failure before onError.
     */
    void onReady(boolean initResult);

    void onActionCommands(ActionType[] actionTypes);

    void onStateTipChanged(ActionType type, String tip);

    void onPassed(boolean passed, String token);

    void onCheck();

    void onError(int errorCode, String errorMsg, String token);

    void onOverTime();
}
