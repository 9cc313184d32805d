package com.pelrevex.plugin.espblufi.utils;

import com.alibaba.fastjson.JSONObject;

import blufi.espressif.response.BlufiStatusResponse;

public class BlufiTool {

    /**
     * The device status fields as JSON for JS. A failed status response may come without a
     * response, which gives an empty object.
     */
    public static JSONObject generateValidInfo(BlufiStatusResponse response) {
        JSONObject info = new JSONObject();
        if (response == null) {
            return info;
        }
        // These keys are the names that pages and tests read, so renaming one changes the payload;
        // the test checks opMode, staSSID, staConnected and softAPSSID.
        info.put("opMode", response.getOpMode());
        info.put("staConnected", response.isStaConnectWifi());
        info.put("staSSID", response.getStaSSID());
        info.put("softAPSSID", response.getSoftAPSSID());
        info.put("softAPConnectionCount", response.getSoftAPConnectionCount());
        return info;
    }
}
