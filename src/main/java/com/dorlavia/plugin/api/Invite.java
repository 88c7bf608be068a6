/*
 * Asks the server for an invite URL for the invite code ic and reports the result under
 * INVITE_URL. The result goes to the given listener, or to Plugin.sendMessage when the listener is
 * null.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Invite {
    /**
     * Every outcome checks callback for null, so unlike the Friend calls, a null callback is
     * allowed here.
     */
    public static void url(String ic, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                if(callback == null) Plugin.sendMessage("INVITE_URL", "success", Utils.jsonValue("value", data).toString());
                else callback.onSendMessage("INVITE_URL", "success", Utils.jsonValue("value", data).toString());
            }

            @Override
            public void onHttpError(String error) {
                if(callback == null) Plugin.sendMessage("INVITE_URL", "fail",  String.valueOf(Utils.jsonValue("message", error)));
                else callback.onSendMessage("INVITE_URL", "fail",  String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                if(callback == null) Plugin.sendMessage("INVITE_URL", "fail",  "timeout");
                else callback.onSendMessage("INVITE_URL", "fail",  "timeout");
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();

        params.put("ic", ic);
        params.put("ts", ts);
        // The signature has four parts and leaves out ic: "A", "S", "U" and ts "123" give
        // "ASU123", so only ts varies per call.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/invite/url", params);
    }
}
