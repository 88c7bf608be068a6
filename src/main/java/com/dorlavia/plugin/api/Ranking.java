/*
 * Wraps the ranking endpoints of a remote service: fetch an ordered list, fetch one player's
 * standing, record a score, and fetch season data, with season-scoped overloads of the list and
 * standing calls. Each method builds an ApiLoader whose listener turns the HTTP outcome into a
 * (tag, status, payload) triple. It then assembles POST fields holding uid, a timestamp and a hash
 * over the app's identifiers, and posts them. Each triple goes to the caller's
 * OnSendMessageListener when one is given, otherwise to Plugin.sendMessage; no state is kept
 * between calls.
 */
package com.dorlavia.plugin.api;

import com.dorlavia.plugin.Plugin;
import com.dorlavia.plugin.common.ApiLoader;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.Utils;

import java.util.HashMap;
import java.util.Map;

public class Ranking {
	/**
	 * Requests up to count ranked entries; nothing is returned, and the result is reported under
	 * RANKING_LIST through the listener built here.
	 */
	public static void list(String uid, final int count, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String response) {
				// A null listener is allowed and routes the result through Plugin.sendMessage
				// instead; every callback in this class makes the same choice.
				if (listener == null) {
					// The success payload is the response's value field; toString is called
					// directly, so this path expects jsonValue to return non-null, while the error
					// paths use String.valueOf, which yields the text null instead.
					Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", response).toString());
				} else {
					listener.onSendMessage("RANKING_LIST", "success", Utils.jsonValue("value", response).toString());
				}
			}

			@Override
			public void onHttpError(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", response)));
				} else {
					listener.onSendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", response)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					// Timeouts in this class report the literal text timeout rather than a server
					// message or a number code.
					Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
				} else {
					listener.onSendMessage("RANKING_LIST", "fail", "timeout");
				}
			}
		});

		// One timestamp is taken and used both as the ts field and inside the hashed string, so
		// the two agree for this request.
		String timestamp = Utils.currentTimeStamp();

		Map<String, String> rankingVars = new HashMap<>();
		rankingVars.put("uid", uid);
		rankingVars.put("limit", String.valueOf(count));
		rankingVars.put("ts", timestamp);
		// The signed string is app ID, service key, unique user ID, uid and timestamp joined with
		// no separator; for uid u1 and timestamp T it ends in ...u1T. limit is sent but not
		// signed, and the secret key is passed to Base64SHA256 as a separate argument.
		rankingVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", rankingVars);
	}

	/**
	 * Fetches one player's standing; RANKING_PERSONAL is shared with the season overload, so a
	 * receiver cannot tell the two replies apart by tag.
	 */
	public static void personal(String uid, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
				} else {
					listener.onSendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
				}
			}

			@Override
			public void onHttpError(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
				} else {
					listener.onSendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
				} else {
					listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
				}
			}
		});

		String timestamp = Utils.currentTimeStamp();

		Map<String, String> rankingVars = new HashMap<>();
		rankingVars.put("uid", uid);
		rankingVars.put("ts", timestamp);
		rankingVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", rankingVars);
	}

	/**
	 * Submits a score together with free-form player_data, reporting under RANKING_RECORD.
	 */
	public static void record(String uid, Long score, String data, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String response) {
				if (listener == null) {
					// The success payload is always the string 0, whatever the server returns.
					Plugin.sendMessage("RANKING_RECORD", "success", String.valueOf(0));
				} else {
					listener.onSendMessage("RANKING_RECORD", "success", String.valueOf(0));
				}
			}

			@Override
			public void onHttpError(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", response)));
				} else {
					listener.onSendMessage("RANKING_RECORD", "fail", String.valueOf(Utils.jsonValue("message", response)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("RANKING_RECORD", "fail", "timeout");
				} else {
					listener.onSendMessage("RANKING_RECORD", "fail", "timeout");
				}
			}
		});

		String timestamp = Utils.currentTimeStamp();

		Map<String, String> rankingVars = new HashMap<>();
		rankingVars.put("uid", uid);
		// score is a boxed Long, so a null score becomes the text null here and in the hashed
		// string below rather than throwing.
		rankingVars.put("score", String.valueOf(score));
		rankingVars.put("player_data", data);
		rankingVars.put("ts", timestamp);
		// Unlike the other ranking hashes, the score sits between uid and timestamp: uid u1, score
		// 1500 and timestamp T give a string ending in ...u11500T. player_data is sent but not
		// covered by the hash.
		rankingVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, String.valueOf(score), timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/record", rankingVars);
	}

	/**
	 * Uses the same fields and hash as personal(uid); only the endpoint and the RANKING_SEASON tag
	 * differ.
	 */
	public static void season(String uid, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", response).toString());
				} else {
					listener.onSendMessage("RANKING_SEASON", "success", Utils.jsonValue("value", response).toString());
				}
			}

			@Override
			public void onHttpError(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", response)));
				} else {
					listener.onSendMessage("RANKING_SEASON", "fail", String.valueOf(Utils.jsonValue("message", response)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("RANKING_SEASON", "fail", "timeout");
				} else {
					listener.onSendMessage("RANKING_SEASON", "fail", "timeout");
				}
			}
		});

		String timestamp = Utils.currentTimeStamp();

		Map<String, String> rankingVars = new HashMap<>();
		rankingVars.put("uid", uid);
		rankingVars.put("ts", timestamp);
		rankingVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/season", rankingVars);
	}

	/**
	 * Season-scoped form of personal: same endpoint, same tag, with an added season field.
	 */
	public static void personal(String uid, int season, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
				} else {
					listener.onSendMessage("RANKING_PERSONAL", "success", Utils.jsonValue("value", response).toString());
				}
			}

			@Override
			public void onHttpError(String response) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
				} else {
					listener.onSendMessage("RANKING_PERSONAL", "fail", String.valueOf(Utils.jsonValue("message", response)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("RANKING_PERSONAL", "fail", "timeout");
				} else {
					listener.onSendMessage("RANKING_PERSONAL", "fail", "timeout");
				}
			}
		});

		String timestamp = Utils.currentTimeStamp();

		Map<String, String> rankingVars = new HashMap<>();
		rankingVars.put("uid", uid);
		rankingVars.put("season", String.valueOf(season));
		rankingVars.put("ts", timestamp);
		// The hash is built exactly as in personal(uid), so season is sent but not signed.
		rankingVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/personal", rankingVars);
	}

	/**
	 * Season-scoped form of list, posting to the same order endpoint with an extra season field
	 * and reporting under RANKING_LIST.
	 */
	public static void list(String uid, int season, final int count, final OnSendMessageListener listener) {
		ApiLoader apiLoader = new ApiLoader(Plugin.getActivity(), new ApiLoader.Listener() {
			@Override
			public void onHttpSuccess(String result) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_LIST", "success", Utils.jsonValue("value", result).toString());
				} else {
					listener.onSendMessage("RANKING_LIST", "success", Utils.jsonValue("value", result).toString());
				}
			}

			@Override
			public void onHttpError(String result) {
				if (listener == null) {
					Plugin.sendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", result)));
				} else {
					listener.onSendMessage("RANKING_LIST", "fail", String.valueOf(Utils.jsonValue("message", result)));
				}
			}

			@Override
			public void onHttpTimeout() {
				if (listener == null) {
					Plugin.sendMessage("RANKING_LIST", "fail", "timeout");
				} else {
					listener.onSendMessage("RANKING_LIST", "fail", "timeout");
				}
			}
		});

		String timestamp = Utils.currentTimeStamp();

		Map<String, String> rankingVars = new HashMap<>();
		rankingVars.put("uid", uid);
		rankingVars.put("season", String.valueOf(season));
		rankingVars.put("limit", String.valueOf(count));
		rankingVars.put("ts", timestamp);
		// Neither season nor limit enters the signed string, which has the same five parts as the
		// other list overload.
		rankingVars.put("hash", Utils.Base64SHA256(String.format("%s%s%s%s%s", Plugin.getAppID(), Plugin.getServiceKey(), Plugin.getUniquUserID(), uid, timestamp), Plugin.getSecretKey()));
		apiLoader.requestPost("https://api.dorlavia.com/v4/ranking/order", rankingVars);
	}
}
