/*
 * Wraps server postbox endpoints as static methods that each post a signed form and report the
 * outcome through a listener. Every method follows one path: build an ApiLoader with an anonymous
 * listener, fill a parameter map with request fields plus a timestamp and a hash over the app ID,
 * service key, user ID, selected fields and timestamp, then call requestPost. Each handler reports
 * a (tag, "success" or "fail", payload) triple, either to the supplied OnSendMessageListener or,
 * when that callback is null, to Plugin.sendMessage. The class keeps no state of its own and reads
 * credentials and the activity from Plugin on every call. The two item-use methods also check a
 * hash inside the response before reporting success.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no fields; each call builds its own loader and parameter map, so overlapping calls share no
 * request state.
 */
@SuppressWarnings("unused")
public class Postbox {

    /**
     * Clears the user's postbox: success reports "0" under POSTBOX_CLEAR, an error reports the
     * "message" field of the error body, and a timeout reports "10".
     */
    static public void clear(final OnSendMessageListener callback) {

        // The anonymous listener captures the final callback so the handlers can still read it
        // when the response arrives after this method has returned.
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                // A null callback routes the result to Plugin.sendMessage instead; every handler
                // in this class makes the same choice with the same tag and payload.
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                }
                else {
                    callback.onSendMessage("POSTBOX_CLEAR", "success", String.valueOf(0));
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    // The error body is read as JSON and only its "message" field is forwarded;
                    // String.valueOf turns whatever jsonValue returns into text.
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                }
                else {
                    callback.onSendMessage("POSTBOX_CLEAR", "fail", String.valueOf(10));
                }
            }
        });

        // The timestamp is read once because it is both sent as "ts" and appended last to the hash
        // input; the two must carry the same value for the hash to match.
        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("ts", timeStamp);
        // The four values are joined with no separator, so app ID "A", service key "S", user ID
        // "U" and timestamp "T" give "ASUT", which is passed to Base64SHA256 along with the secret
        // key.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/clear", params);
    }

    /**
     * Fetches the user's postbox items; success forwards the response's "value" field as text
     * under POSTBOX, so the receiver gets the item data rather than a status code.
     */
    static public void item(final OnSendMessageListener callback) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                if(callback == null) {
                    // Unlike the error branches, the value is turned into text with toString()
                    // rather than String.valueOf.
                    Plugin.sendMessage("POSTBOX", "success", Utils.jsonValue("value", response).toString());
                }
                else {
                    callback.onSendMessage("POSTBOX", "success", Utils.jsonValue("value", response).toString());
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOX", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    // A timeout here reports the literal "timeout", whereas the other methods
                    // report "10".
                    Plugin.sendMessage("POSTBOX", "fail", "timeout");
                }
                else {
                    callback.onSendMessage("POSTBOX", "fail", "timeout");
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("ts", timeStamp);
        // The hash input is the same four-part string as in clear, because this request carries no
        // extra fields.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item", params);
    }


    /**
     * Sends an item to the user identified by friendUUID; success reports "0" under
     * POSTBOX_ITEM_FRIEND_SEND.
     */
    static public void itemFriendSend(String friendUUID, String itemCode, int itemCount, String itemMessage, int itemExpireDay, final OnSendMessageListener callback) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "success", String.valueOf(0));
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_FRIEND_SEND", "fail", String.valueOf(10));
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("friend_uuid", friendUUID);
        params.put("item_code", itemCode);
        // Numeric arguments travel as decimal strings, e.g. itemCount 3 becomes "3" and
        // itemExpireDay 7 becomes "7".
        params.put("item_count", String.valueOf(itemCount));
        // A null message leaves the key out of the form entirely instead of sending an empty or
        // null entry.
        if (itemMessage != null) {
            params.put("item_message", itemMessage);
        }
        params.put("item_expire_day", String.valueOf(itemExpireDay));
        params.put("ts", timeStamp);
        // The hash covers app ID, service key, user ID, friend UUID, item code and timestamp in
        // that order; count, message and expire day are sent but not included.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), friendUUID, itemCode, timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_send_friend", params);
    }

    /**
     * Same form as itemFriendSend without a recipient field; success reports "0" under
     * POSTBOX_ITEM_SEND.
     */
    static public void itemSend(String itemCode, int itemCount, String itemMessage, int itemExpireDay, final OnSendMessageListener callback) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_SEND", "success", String.valueOf(0));
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_SEND", "fail", String.valueOf(10));
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("item_code", itemCode);
        params.put("item_count", String.valueOf(itemCount));
        // As in itemFriendSend, a null itemMessage omits the key.
        if (itemMessage != null) {
            params.put("item_message", itemMessage);
        }
        params.put("item_expire_day", String.valueOf(itemExpireDay));
        params.put("ts", timeStamp);
        // The hash input is app ID, service key, user ID, item code and timestamp joined with no
        // separator, so changing the order would change the hash.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), itemCode, timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_send", params);
    }

    /**
     * Uses one postbox item identified by uid and reports success only after the signed reply
     * checks out; the forwarded payload is the whole "value" object as text.
     */
    static public void itemUse(String uid, final OnSendMessageListener callback) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                // The "value" field is kept as a string and parsed again below to read its "hash",
                // "uid" and "item_code" fields.
                String value = String.valueOf(Utils.jsonValue("value", response));
                // the server signs the used item; reject the result if the signature does not match
                String hash = Utils.jsonValue("hash", value).toString();
                // The expected hash is rebuilt from app ID, service key, user ID and the uid and
                // item_code taken from the response, not from the uid argument, and it has no
                // timestamp.
                String originalHash = Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), Utils.jsonValue("uid", value).toString(), Utils.jsonValue("item_code", value).toString()), Plugin.getSecretKey());
                // Exact string equality decides the outcome: a match forwards the value under
                // "success", and any difference reports "11" under "fail".
                if(hash.equals(originalHash)) {
                    if (callback == null) {
                        Plugin.sendMessage("POSTBOX_ITEM_USE", "success", value);
                    }
                    else {
                        callback.onSendMessage("POSTBOX_ITEM_USE", "success", value);
                    }
                }
                else {
                    if (callback == null) {
                        Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    }
                    else {
                        callback.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(11));
                    }
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                }
                else {
                    callback.onSendMessage("POSTBOX_ITEM_USE", "fail", String.valueOf(10));
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("ts", timeStamp);
        // The outgoing hash includes the uid between the user ID and the timestamp, matching the
        // order of the format string.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/item_use", params);
    }

    /**
     * Uses several items at once; uids is sent as one string, so whatever list format the server
     * expects must already be applied by the caller.
     */
    static public void multiItemUse(String uids, final OnSendMessageListener callback) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                // As in itemUse, the response's "value" field is read as text and then parsed
                // again for its "hash".
                String value = String.valueOf(Utils.jsonValue("value", response));
                // the server signs the result; reject it if the signature does not match
                String hash = Utils.jsonValue("hash", value).toString();
                // The expected hash covers only app ID, service key and user ID, so it is the same
                // for every call made with the same credentials and user.
                String originalHash = Utils.Base64SHA256(String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()), Plugin.getSecretKey());
                // A matching hash forwards the value unchanged under "success"; a mismatch reports
                // "11", the same payload itemUse uses.
                if(hash.equals(originalHash)) {
                    if (callback == null) {
                        Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "success", value);
                    }
                    else {
                        callback.onSendMessage("POSTBOX_MULTI_ITEM_USE", "success", value);
                    }
                }
                else {
                    if (callback == null) {
                        Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    }
                    else {
                        callback.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(11));
                    }
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                }
                else {
                    callback.onSendMessage("POSTBOX_MULTI_ITEM_USE", "fail", String.valueOf(10));
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("uids", uids);
        params.put("ts", timeStamp);
        // The request hash uses the same four parts as clear; the uids string is sent but not
        // included.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/multi_item_use", params);
    }

    /**
     * Cancels the subscription identified by productUid; note the tag is spelled
     * "POSTBOx_SUBSCRIPTION_CANCEL" with a lowercase x, so receivers must match that exact string.
     */
    static public void subscriptionCancel(String productUid, final OnSendMessageListener callback) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                }
                else {
                    callback.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "success", String.valueOf(0));
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                }
                else {
                    callback.onSendMessage("POSTBOx_SUBSCRIPTION_CANCEL", "fail", String.valueOf(10));
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("product_uid", productUid);
        params.put("ts", timeStamp);
        // The hash covers productUid between the user ID and the timestamp.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productUid, timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_cancel", params);
    }

    /**
     * Registers a subscription for productUid with an offset; success reports "0" under
     * POSTBOX_SUBSCRIPTION_REGISTER.
     */
    static public void subscriptionRegister(String productUid, long offset, final OnSendMessageListener callback) {

        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            public void onHttpSuccess(String response) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                }
                else {
                    callback.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "success", String.valueOf(0));
                }
            }

            public void onHttpError(String reason) {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
                else {
                    callback.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(Utils.jsonValue("message", reason)));
                }
            }

            public void onHttpTimeout() {
                if(callback == null) {
                    Plugin.sendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                }
                else {
                    callback.onSendMessage("POSTBOX_SUBSCRIPTION_REGISTER", "fail", String.valueOf(10));
                }
            }
        });

        String timeStamp = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("product_uid", productUid);
        // The long offset is sent as its decimal form, e.g. 86400 becomes "86400".
        params.put("offset", String.valueOf(offset));
        params.put("ts", timeStamp);
        // The hash input is the same as in subscriptionCancel, so the offset is sent but not
        // included in it.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productUid, timeStamp), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v4/postbox/subscription_register", params);
    }

}
