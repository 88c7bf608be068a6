/*
 * Wraps the remote cache endpoints. Each method builds an ApiLoader whose listener forwards the
 * result to the caller's listener under a per-operation tag such as "CACHE_GET", then posts the
 * key, an optional value and TTL, a ts and a hash. The hash source is only app ID, service key,
 * user ID and ts, so it never covers the key or value. Unlike Access, no method here checks the
 * listener for null; a null listener throws NullPointerException once a response arrives, so
 * callers must pass one.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Cache {
    /**
     * Asks the server to decrease the counter at key by value, sending expireSec as cache_ttl; for
     * key "score", value 5 and expireSec 60 the body carries cache_key=score, cache_value=5,
     * cache_ttl=60.
     */
    public static void decrby(String key, int value, int expireSec, OnSendMessageListener callback) {
        // The anonymous listener captures callback, so the listener passed in is the one reached
        // whenever the response comes back.
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                // Success forwards only the "value" field taken from the response body, converted
                // with toString.
                callback.onSendMessage("CACHE_DECRBY", "success", Utils.jsonValue("value", str).toString());
            }

            @Override
            public void onHttpError(String errorString) {
                // Errors forward the "message" field; String.valueOf renders a null result as the
                // text "null" instead of throwing, unlike the toString used on success.
                callback.onSendMessage("CACHE_DECRBY", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
            }

            @Override
            public void onHttpTimeout() {
                // A timeout is reported as status "fail" with the literal text "timeout", the same
                // shape as a server error.
                callback.onSendMessage("CACHE_DECRBY", "fail", "timeout");
            }
        });

        // ts is read once so the ts field and the hash source carry the same value.
        String nowTimestamp = Utils.currentTimeStamp();
        // HashMap iteration order is unspecified, so nothing may depend on the order the fields
        // are sent in.
        Map<String,String> param = new HashMap<String, String>();
        // cache Key
        param.put("cache_key", key);
        // cache_value Value
        param.put("cache_value", String.valueOf(value));
        // cache_ttl Value
        param.put("cache_ttl", String.valueOf(expireSec));
        // ts
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        // Utils.Base64SHA256 is given the concatenated string and Plugin's secret key; because the
        // source omits key, value and TTL, those fields are not bound by the hash.
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        // 요청
        loader.requestPost("https://api.dorlavia.com/v4/cache/decrby", param);
    }

    /**
     * Deletes the entry at key; only cache_key, ts and hash are sent.
     */
    public static void del(String key, OnSendMessageListener callback) {
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                // Each operation has its own tag, so one listener shared across several cache
                // calls can tell replies apart by the first argument.
                callback.onSendMessage("CACHE_DEL", "success", Utils.jsonValue("value", str).toString());
            }

            @Override
            public void onHttpError(String errorString) {
                callback.onSendMessage("CACHE_DEL", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("CACHE_DEL", "fail", "timeout");
            }
        });

        String nowTimestamp = Utils.currentTimeStamp();
        Map<String,String> param = new HashMap<String, String>();
        // cache Key
        param.put("cache_key", key);
        // ts
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        // 요청
        loader.requestPost("https://api.dorlavia.com/v4/cache/del", param);
    }

    /**
     * Asks whether key exists; the answer arrives as the "value" field under "CACHE_EXISTS".
     */
    public static void exists(String key, OnSendMessageListener callback) {
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                callback.onSendMessage("CACHE_EXISTS", "success", Utils.jsonValue("value", str).toString());
            }

            @Override
            public void onHttpError(String errorString) {
                callback.onSendMessage("CACHE_EXISTS", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("CACHE_EXISTS", "fail", "timeout");
            }
        });

        String nowTimestamp = Utils.currentTimeStamp();
        Map<String,String> param = new HashMap<String, String>();
        // cache Key
        param.put("cache_key", key);
        // ts
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        // 요청
        loader.requestPost("https://api.dorlavia.com/v4/cache/exists", param);
    }

    /**
     * Reads the value stored at key and hands it back under "CACHE_GET".
     */
    public static void get(String key, OnSendMessageListener callback) {
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                callback.onSendMessage("CACHE_GET", "success", Utils.jsonValue("value", str).toString());
            }

            @Override
            public void onHttpError(String errorString) {
                callback.onSendMessage("CACHE_GET", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("CACHE_GET", "fail", "timeout");
            }
        });

        String nowTimestamp = Utils.currentTimeStamp();
        Map<String,String> param = new HashMap<String, String>();
        // cache Key
        param.put("cache_key", key);
        // ts
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        // 요청
        loader.requestPost("https://api.dorlavia.com/v4/cache/get", param);
    }

    /**
     * Counterpart of decrby against the incrby endpoint: value goes out as its decimal string, so
     * -3 becomes "-3", with expireSec as cache_ttl.
     */
    public static void incrby(String key, int value, int expireSec, OnSendMessageListener callback) {
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                callback.onSendMessage("CACHE_INCRBY", "success", Utils.jsonValue("value", str).toString());
            }

            @Override
            public void onHttpError(String errorString) {
                callback.onSendMessage("CACHE_INCRBY", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("CACHE_INCRBY", "fail", "timeout");
            }
        });

        String nowTimestamp = Utils.currentTimeStamp();
        // Builds the same five fields as decrby; only the endpoint and the tag differ.
        Map<String,String> param = new HashMap<String, String>();
        // cache Key
        param.put("cache_key", key);
        // cache_value Value
        param.put("cache_value", String.valueOf(value));
        // cache_ttl Value
        param.put("cache_ttl", String.valueOf(expireSec));
        // ts
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        // 요청
        loader.requestPost("https://api.dorlavia.com/v4/cache/incrby", param);
    }

    /**
     * Sends key unchanged as a single cache_key to the mget endpoint; any splitting into several
     * keys rests on the caller's string and the server.
     */
    public static void multiGet(String key, OnSendMessageListener callback) {
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                callback.onSendMessage("CACHE_MULTI_GET", "success", Utils.jsonValue("value", str).toString());
            }

            @Override
            public void onHttpError(String errorString) {
                callback.onSendMessage("CACHE_MULTI_GET", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("CACHE_MULTI_GET", "fail", "timeout");
            }
        });

        String nowTimestamp = Utils.currentTimeStamp();
        Map<String,String> param = new HashMap<String, String>();
        // cache Key
        param.put("cache_key", key);
        // ts
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        // 요청
        loader.requestPost("https://api.dorlavia.com/v4/cache/mget", param);
    }

    /**
     * Stores value under key with expireSec as TTL; unlike incrby and decrby, the value is sent as
     * the caller's string with no conversion.
     */
    public static void set(String key, String value, int expireSec, OnSendMessageListener callback) {
        var loader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String str) {
                callback.onSendMessage("CACHE_SET", "success", Utils.jsonValue("value", str).toString());
            }

            @Override
            public void onHttpError(String errorString) {
                callback.onSendMessage("CACHE_SET", "fail", String.valueOf(Utils.jsonValue("message", errorString)));
            }

            @Override
            public void onHttpTimeout() {
                callback.onSendMessage("CACHE_SET", "fail", "timeout");
            }
        });

        String nowTimestamp = Utils.currentTimeStamp();
        Map<String,String> param = new HashMap<String, String>();
        // cache Key
        param.put("cache_key", key);
        // cache_value Value
        param.put("cache_value", value);
        // cache_ttl Value
        param.put("cache_ttl", String.valueOf(expireSec));
        // ts
        param.put("ts", nowTimestamp);
        // hash (SHA256 - App ID + Service Key + Unique_user_id + ts)
        String strSrc = String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), nowTimestamp);
        param.put("hash", Utils.Base64SHA256(strSrc, Plugin.getSecretKey()));
        // 요청
        loader.requestPost("https://api.dorlavia.com/v4/cache/set", param);
    }
}
