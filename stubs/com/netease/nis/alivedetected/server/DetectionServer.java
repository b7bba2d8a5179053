package com.netease.nis.alivedetected.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the detection server, which can't be had: a small in-process replacement with no
 * network. It issues a token and an action sequence for a business id, checks the actions done
 * under a token once, and keeps each reported event.
 */
public class DetectionServer {
    public static final List<String> reports = new ArrayList<>();
    private static final Map<String, String> issued = new HashMap<>();

    /**
     * Answers {code: 200, token, actions} with the action ids joined, straight ahead ("0") first
     * and then two other actions at random, or {code, msg} for an empty business id.
     */
    public static synchronized JSONObject config(String businessId) {
        JSONObject answer = new JSONObject();
        if (businessId == null || businessId.isEmpty()) {
            answer.put("code", 400);
            answer.put("msg", "业务id不能为空");
            return answer;
        }
        List<String> others = new ArrayList<>(Arrays.asList("1", "2", "3", "4"));
        Collections.shuffle(others);
        String token = UUID.randomUUID().toString().replace("-", "");
        String actions = "0" + others.get(0) + others.get(1);
        issued.put(token, actions);
        answer.put("code", 200);
        answer.put("token", token);
        answer.put("actions", actions);
        return answer;
    }

    /** True only for an issued token, once, whose action sequence is the one done. */
    public static synchronized boolean check(String token, String actionsDone) {
        String actions = issued.remove(token);
        return actions != null && actions.equals(actionsDone);
    }

    public static synchronized void report(String type, String token, String code, String message, String extra) {
        String event = "type=" + type + " token=" + token + " code=" + code + " message=" + message + " extra=" + extra;
        reports.add(event);
        System.out.println("report: " + event);
    }
}
