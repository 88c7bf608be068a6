/*
 * Signs and posts friend-related requests to the server and reports each outcome to the caller's
 * listener. Each method creates an ApiLoader whose listener turns success, error and timeout into
 * callback.onSendMessage calls, all under one fixed tag per method. It then sends a parameter map
 * built from its arguments, with userID as "code", a fresh timestamp and a hash. The hash is built
 * from the Plugin app ID, service key and unique user ID plus userID and ts, and passed to
 * Utils.Base64SHA256 together with Plugin.getSecretKey(). The class holds no state; all shared
 * values come from Plugin's static getters.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * All six methods build the same five-part signed string, so changing the signature format means
 * editing each of them.
 */
public class Friend {
    /**
     * friendCode travels as "open_id" while userID travels as "code". The callback is called
     * without a null check, so it must not be null.
     */
    public static void request(final String userID, final String friendCode, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                // On success, forwards the "value" field of the response body, turned into a
                // string, under the tag FRIEND_REQUEST.
                callback.onSendMessage("FRIEND_REQUEST", "success", Utils.jsonValue("value", data).toString());
            }

            @Override
            public void onHttpError(String error) {
                // String.valueOf turns a null lookup result into the text "null" instead of
                // throwing, so an error body without a "message" field still produces a report.
                callback.onSendMessage("FRIEND_REQUEST", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                // A timeout carries no server body, so the literal "timeout" is sent in place of a
                // message.
                callback.onSendMessage("FRIEND_REQUEST", "fail", "timeout");
            }
        });
        // ts is read once and used for both the "ts" field and the hash, so the two always match;
        // reading the clock twice could make them differ.
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("code", userID);
        params.put("open_id", friendCode);
        params.put("ts", ts);
        // The hash covers app ID, service key, unique user ID, the userID argument and timestamp,
        // in that order. friendCode is sent as "open_id" but is not part of the hash, so changing
        // it does not change the signature.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), userID, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/request", params);
    }

    /**
     * Same flow as request, but relationshipCode is sent as "relationship_code", the result is
     * posted to friend/accept and reported as FRIEND_ACCEPT.
     */
    public static void accept(String userID, String relationshipCode, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                callback.onSendMessage("FRIEND_ACCEPT", "success", Utils.jsonValue("value", data).toString());

            }

            @Override
            public void onHttpError(String error) {
                callback.onSendMessage("FRIEND_ACCEPT", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("FRIEND_ACCEPT", "fail", "timeout");
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("code", userID);
        params.put("relationship_code", relationshipCode);
        params.put("ts", ts);
        // As in request, relationship_code is sent but is not part of the signed string. Only
        // userID and ts vary per call.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), userID, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/accept", params);
    }

    /**
     * Same parameters as accept; posts to friend/delete and reports as FRIEND_DELETE. The callback
     * must be non-null here too.
     */
    public static void delete(String userID, String relationshipCode, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                callback.onSendMessage("FRIEND_DELETE", "success", Utils.jsonValue("value", data).toString());
            }

            @Override
            public void onHttpError(String error) {
                callback.onSendMessage("FRIEND_DELETE", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("FRIEND_DELETE", "fail", "timeout");
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("code", userID);
        params.put("relationship_code", relationshipCode);
        params.put("ts", ts);
        // The signature is the same shape as in accept. The delete and accept signatures for the
        // same userID and ts can only differ by timestamp.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), userID, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/delete", params);
    }

    /**
     * Sends only code, ts and hash, and reports as FRIEND_READY.
     */
    public static void ready(String userID, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                callback.onSendMessage("FRIEND_READY", "success", Utils.jsonValue("value", data).toString());
            }

            @Override
            public void onHttpError(String error) {
                callback.onSendMessage("FRIEND_READY", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("FRIEND_READY", "fail", "timeout");
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("code", userID);
        params.put("ts", ts);
        // For example, with app ID "A", service key "S", unique user ID "U", userID "u1" and ts
        // "123", the signed string is "ASUu1123".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), userID, ts), Plugin.getSecretKey()));
        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/ready", params);
    }

    /**
     * Same parameters and signing as ready; posts to friend/info and reports as FRIEND_INFO.
     */
    public static void info(String userID, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                callback.onSendMessage("FRIEND_INFO", "success", Utils.jsonValue("value", data).toString());
            }

            @Override
            public void onHttpError(String error) {
                callback.onSendMessage("FRIEND_INFO", "fail", String.valueOf(Utils.jsonValue("message", error)));

            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("FRIEND_INFO", "fail", "timeout");
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("code", userID);
        params.put("ts", ts);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), userID, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/info", params);
    }

    /**
     * Same parameters as ready, but the tag is the bare "FRIEND" rather than a suffixed one, so
     * listeners must match on that exact string.
     */
    public static void all(String userID, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                callback.onSendMessage("FRIEND", "success", Utils.jsonValue("value", data).toString());

            }

            @Override
            public void onHttpError(String error) {
                callback.onSendMessage("FRIEND", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("FRIEND", "fail", "timeout");
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("code", userID);
        params.put("ts", ts);
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), userID, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/friend/all", params);
    }
}
