/*
 * Redeems a coupon code through the v3 coupon endpoint and checks the server's reply before
 * reporting it under the tag "COUPON". On success the reply's "value" object is verified: a hash
 * is recomputed from app ID, service key, user ID and the returned code, then compared with the
 * reply's "hash" field, and only a match counts as success. Results go to the listener when one is
 * given and to Plugin.sendMessage otherwise.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Coupon {
    public static void use(String code, boolean isTestMode, OnSendMessageListener callback){
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                var resultString = String.valueOf(Utils.jsonValue("value", str));
                // result Hash 항목의 검증(SHA256 - App ID + Service Key + Unique_user_id + code)
                String checkSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("code", resultString).toString());
                var checkHash = Utils.Base64SHA256(checkSrc, Plugin.getSecretKey());
                var serverHash = Utils.jsonValue("hash", resultString).toString();
                // result hash 가 올바른지 검증
                if (serverHash.equals(checkHash)) {
                    if (callback == null) {
                        Plugin.sendMessage("COUPON", "success", resultString);
                    } else {
                        callback.onSendMessage("COUPON", "success", resultString);
                    }
                }else{
                    if (callback == null) {
                        Plugin.sendMessage("COUPON", "fail", String.valueOf(11));
                    } else {
                        callback.onSendMessage("COUPON", "fail", String.valueOf(11));
                    }
                }
            }

            @Override
            public void onHttpError(String errorString) {
                if (callback == null) {
                    Plugin.sendMessage("COUPON", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
                } else {
                    callback.onSendMessage("COUPON", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
                }
            }

            @Override
            public void onHttpTimeout() {
                if (callback == null) {
                    Plugin.sendMessage("COUPON", "fail", "timeout");
                } else {
                    callback.onSendMessage("COUPON", "fail", "timeout");
                }
            }
        });

        var nowTimestamp = Utils.currentTimeStamp();
        // callback_mode is "TEST" when isTestMode is true and "LIVE" otherwise.
        Map<String,String> param = new HashMap<String, String>();
        // Coupon Code
        param.put("code", code);
        // ts
        param.put("ts", nowTimestamp);
        // callback_mode
        param.put("callback_mode", isTestMode ? "TEST" : "LIVE");
        // hash (SHA256 - App ID + Service Key + Unique Login ID + Coupon code + ts)
        String strSrc = String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), code, nowTimestamp);
        // Unlike the reply check, the request hash includes the coupon code and ts; for code
        // "ABC123" the source is app ID, service key, user ID, "ABC123" and the timestamp, joined
        // in that order.
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));

        loader.requestPost("https://api.dorlavia.com/v3/coupon/use", param);
    }
}
