/*
 * Loads and saves keyed values in a remote storage service for the current app user. Both methods
 * post skey, a timestamp and a hash over the app's identifiers, skey and timestamp. Each reports a
 * (tag, status, payload) triple to the given listener or, when it is null, to Plugin.sendMessage.
 * load also checks a hash carried inside the returned value before passing the value on. Failures
 * carry the server's message, or number codes set here for timeouts and a load hash mismatch.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Storage {
	public static void load(String skey, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String response) {
				// The extracted value is searched again for its own hash field; String.valueOf
				// turns a missing value into the text null, and toString on the next line expects
				// that lookup to be non-null.
				String message = String.valueOf(Utils.jsonValue("value", response));
				// The expected hash has no skey or timestamp: it depends only on app ID, service
				// key and unique user ID, so it is the same for every key this user loads.
				String jhash = Utils.jsonValue("hash", message).toString();

				// Only pass the value on if its signature matches this app and user
				if (jhash.equals(Utils.Base64SHA256(String.format("%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID()), Plugin.getSecretKey()))) {
					if (listener == null) {
						Plugin.sendMessage("STORAGE_LOAD", "success", message);
					} else {
						listener.onSendMessage("STORAGE_LOAD", "success", message);
					}
				} else {
					if (listener == null) {
						// A hash mismatch reports fail with code 11, distinct from the timeout
						// code 10 below, and the loaded value is not passed on.
						Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
					} else {
						listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(11));
					}
				}
			}

			@Override
			public void onHttpError(String response) {
				if (listener == null) {
					Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", response)));
				} else {
					listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(Utils.jsonValue("message", response)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
				} else {
					listener.onSendMessage("STORAGE_LOAD", "fail", String.valueOf(10));
				}
			}
		});

		String timestamp = Utils.currentTimeStamp();

		Map<String, String> storageVars = new HashMap<>();
		storageVars.put("skey", skey);
		storageVars.put("ts", timestamp);
		// The request hash does include skey and timestamp, unlike the check applied to the reply
		// above.
		storageVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), skey, timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/load", storageVars);
	}

	/**
	 * Saves a value under skey; isPrivate is unboxed, so a null Boolean throws before any request
	 * is sent.
	 */
	public static void save(String skey, String svalue, Boolean isPrivate, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(),new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String response) {
				if (listener == null) {
					// Success always reports 0, ignoring the response body.
					Plugin.sendMessage("STORAGE_SAVE", "success", String.valueOf(0));
				} else {
					listener.onSendMessage("STORAGE_SAVE", "success", String.valueOf(0));
				}
			}

			@Override
			public void onHttpError(String response) {
				if (listener == null) {
					Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", response)));
				} else {
					listener.onSendMessage("STORAGE_SAVE", "fail", String.valueOf(Utils.jsonValue("message", response)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
				} else {
					listener.onSendMessage("STORAGE_SAVE", "fail", String.valueOf(10));
				}
			}
		});

		String timestamp = Utils.currentTimeStamp();

		Map<String, String> storageVars = new HashMap<>();
		storageVars.put("skey", skey);
		storageVars.put("svalue", svalue);
		storageVars.put("private", (isPrivate ? "on" : "off"));
		storageVars.put("ts", timestamp);
		// svalue and the private flag are sent but not signed; the hash is built as in load, from
		// the identifiers, skey and timestamp.
		storageVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), skey, timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://storage-api.dorlavia.com/v3/storage/save", storageVars);
	}
}
