package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the connect state ("in" or "out") of the device; the reply is not reported.
 */
public class Stats {
    public static void connect(String deviceID, String state) {
        // The listener is empty, so the reply, an error and a timeout are all ignored.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
            }

            @Override
            public void onHttpError(String error) {
            }

            @Override
            public void onHttpTimeout() {
            }
        });
        // The same ts is sent as a parameter and used in the hash; they must match.
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();

        params.put("state", state);
        params.put("ts", ts);
        // hash (SHA256 - App ID + Service Key + device ID + ts)
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), deviceID, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/stats/connect", params);
    }
}
