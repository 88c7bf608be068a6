/*
 * Posts store purchase receipts for server validation and checks the server's reply before
 * reporting success. The android methods send product_id, purchase and signature to the
 * receipt_aos endpoint. The androidOneStoreKR methods send purchase_id, receipt and a sandbox flag
 * to a second endpoint. Each has one form that reports only through Plugin.sendMessage and one
 * that takes a listener, which is used on the success path when it is non-null. On success, the
 * reply's "value" object is accepted only if its "hash" equals a hash recomputed from the app ID,
 * service key, unique user ID and the returned product_id; otherwise "fail" is reported with 11.
 * Errors report the server "message" and timeouts report 10, both always through
 * Plugin.sendMessage.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state; each call builds its own loader, listener and parameter map.
 */
public class InAppPurchase {
    /**
     * debug selects callback_mode "TEST" or "LIVE". price is sent as String.valueOf(double), so
     * 1.5 becomes "1.5" and 1000 becomes "1000.0".
     */
    public static void android(final String productId, String purchase, String signature, String currency, double price, boolean debug) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                // value is the string form of the "value" field, and the hash and product_id are
                // then looked up inside that string rather than in data.
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();

                String json = Utils.jsonValue("product_id", value).toString();
                // The reply check has four parts and no timestamp, and it uses the product_id
                // returned in the reply, not the productId argument. With "A", "S", "U" and "p1"
                // the signed string is "ASUp1".
                String reHash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), json), Plugin.getSecretKey());

                // This is an exact String.equals match; on any mismatch, value is not passed on
                // and only the code 11 is sent.
                if (hash.equals(reHash)) {
                    Plugin.sendMessage("IAP", "success", value);
                } else {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11)); // hash error
                }
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                // Timeout sends the number 10 as text, unlike the Friend calls, which send
                // "timeout".
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();

        params.put("product_id", productId);
        params.put("purchase", purchase);
        params.put("signature", signature);
        params.put("currency", currency);
        params.put("price", String.valueOf(price));
        params.put("ts", ts);
        params.put("callback_mode", debug ? "TEST" : "LIVE");
        // Of the request fields, only productId and ts enter the signature; purchase, signature,
        // currency, price and callback_mode are sent unsigned.
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productId, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", params);
    }

    /**
     * sandbox is sent as "SANDBOX" or "PRODUCTION", and the same string is also part of the
     * signature.
     */
    public static void androidOneStoreKR(final String productId, String purchaseId, String receipt, String currency, double price, boolean sandbox, boolean debug) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();
                String json = Utils.jsonValue("product_id", value).toString();
                String reHash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), json), Plugin.getSecretKey());

                if (hash.equals(reHash)) {
                    Plugin.sendMessage("IAP", "success", value);
                } else {
                    Plugin.sendMessage("IAP", "fail", String.valueOf(11)); // hash error
                }
            }

            @Override
            public void onHttpError(String error) {
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();

        params.put("product_id", productId);
        params.put("purchase_id", purchaseId);
        params.put("receipt", receipt);
        params.put("currency", currency);
        params.put("price", String.valueOf(price));
        params.put("ts", ts);
        params.put("sandbox", sandbox ? "SANDBOX" : "PRODUCTION");
        params.put("callback_mode", debug ? "TEST" : "LIVE");
        // The signed string has seven parts: app ID, service key, unique user ID, productId,
        // purchaseId, the sandbox string and ts. For example, "A", "S", "U", "p1", "q9",
        // "SANDBOX", "123" gives "ASUp1q9SANDBOX123".
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productId, purchaseId, sandbox ? "SANDBOX" : "PRODUCTION", ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", params);
    }

    /**
     * Matches the first android method, except that the success path goes to callback when it is
     * non-null and falls back to Plugin.sendMessage when it is null.
     */
    public static void android(final String productId, String purchase, String signature, String currency, double price, boolean debug, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();
                String json = Utils.jsonValue("product_id", value).toString();
                String reHash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), json), Plugin.getSecretKey());

                if (hash.equals(reHash)) {
                    if(callback == null) Plugin.sendMessage("IAP", "success", value);
                    else callback.onSendMessage("IAP", "success", value);

                } else {
                    if(callback == null) Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                    else callback.onSendMessage("IAP", "fail", String.valueOf(11));
                }
            }

            @Override
            public void onHttpError(String error) {
                // Errors and timeouts in this form go to Plugin.sendMessage even when a callback
                // was given; only onHttpSuccess consults callback.
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();

        params.put("product_id", productId);
        params.put("purchase", purchase);
        params.put("signature", signature);
        params.put("currency", currency);
        params.put("price", String.valueOf(price));
        params.put("ts", ts);
        params.put("callback_mode", debug ? "TEST" : "LIVE");
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productId, ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/receipt_aos", params);
    }

    /**
     * Matches the first androidOneStoreKR method, with callback used only on the success path and
     * a null callback falling back to Plugin.sendMessage.
     */
    public static void androidOneStoreKR(final String productId, String purchaseId, String receipt, String currency, double price, boolean sandbox, boolean debug, final OnSendMessageListener callback) {
        ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
            @Override
            public void onHttpSuccess(String data) {
                String value = String.valueOf(Utils.jsonValue("value", data));
                String hash = Utils.jsonValue("hash", value).toString();
                String json = Utils.jsonValue("product_id", value).toString();
                String reHash = Utils.Base64SHA256(String.format("%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), json), Plugin.getSecretKey());

                if (hash.equals(reHash)) {
                    if(callback == null) Plugin.sendMessage("IAP", "success", value);
                    else callback.onSendMessage("IAP", "success", value);
                } else {
                    if(callback == null) Plugin.sendMessage("IAP", "fail", String.valueOf(11));
                    else callback.onSendMessage("IAP", "fail", String.valueOf(11));
                }
            }

            @Override
            public void onHttpError(String error) {
                // As in the other listener form, errors and timeouts ignore callback and go to
                // Plugin.sendMessage.
                Plugin.sendMessage("IAP", "fail", String.valueOf(Utils.jsonValue("message", error)));
            }

            @Override
            public void onHttpTimeout() {
                Plugin.sendMessage("IAP", "fail", String.valueOf(10));
            }
        });
        String ts = Utils.currentTimeStamp();
        Map<String, String> params = new HashMap<>();

        params.put("product_id", productId);
        params.put("purchase_id", purchaseId);
        params.put("receipt", receipt);
        params.put("currency", currency);
        params.put("price", String.valueOf(price));
        params.put("ts", ts);
        params.put("sandbox", sandbox ? "SANDBOX" : "PRODUCTION");
        params.put("callback_mode", debug ? "TEST" : "LIVE");
        params.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), productId, purchaseId, sandbox ? "SANDBOX" : "PRODUCTION", ts), Plugin.getSecretKey()));

        apiLoader.requestPost("https://api.dorlavia.com/v3/purchase/kr_validation_onestore_purchase_details_by_product_id", params);
    }
}
