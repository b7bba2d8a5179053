package com.netease.nis.alivedetected.util;

import com.netease.nis.alivedetected.server.DetectionServer;

/**
 * Sends events of the detection, such as a rooted device or a camera that fails to open, to the
 * detection server.
 */
public class ReportManager {
    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    /**
     * Every argument is passed unchanged. The singleton holds no state.
     */
    public void report(String type, String token, String code, String message, String extra) {
        DetectionServer.report(type, token, code, message, extra);
    }
}
