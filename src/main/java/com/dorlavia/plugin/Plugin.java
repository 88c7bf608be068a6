/*
 * Static bridge that a Unity game calls to reach backend modules (cache, friends, postbox,
 * ranking, storage, purchases, coupons, forum, invites, access and stats) and to open in-app web
 * views or the system share sheet. setInit must run first: it keeps the host Activity, creates the
 * device UniqueID, reads the app ID and keys from manifest meta-data when any is missing, and
 * reports an "in" stat. Most entry points check CheckInit and network state, then forward their
 * arguments unchanged to one api call; when a check fails they only log an error. All
 * configuration sits in static fields shared by every caller, and overloads without a listener
 * pass null to the api call.
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorlavia.plugin.api.Access;
import com.dorlavia.plugin.api.Cache;
import com.dorlavia.plugin.api.Coupon;
import com.dorlavia.plugin.api.Forum;
import com.dorlavia.plugin.api.Friend;
import com.dorlavia.plugin.api.InAppPurchase;
import com.dorlavia.plugin.api.Invite;
import com.dorlavia.plugin.api.Postbox;
import com.dorlavia.plugin.api.Ranking;
import com.dorlavia.plugin.api.Stats;
import com.dorlavia.plugin.api.Storage;
import com.dorlavia.plugin.common.OnSendMessageListener;
import com.dorlavia.plugin.common.UniqueID;
import com.dorlavia.plugin.common.Utils;
import com.dorlavia.plugin.view.PNWView;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class Plugin {
    /**
     * Log tag for every error this class writes, so one logcat filter shows all failed guard
     * checks.
     */
    static final String TAG = "DorlaViaPlugin";

    /**
     * Host Activity, assigned only by the first setInit call and never replaced. It backs the
     * network check, system services, UI-thread posting and every PNWView, so nearly all methods
     * depend on it being set.
     */
    private static Activity _activity;
    private static String _adID;
    /**
     * Per-user ID from setUniqueUserID; CheckInit requires it, CheckServie does not.
     */
    private static String _uuid;
    private static String _appID;
    /**
     * Stays 0 until set from manifest meta-data in setInit or parsed by setAppVersion.
     */
    private static int _appVersion;
    /**
     * Together with _secretKey and _appID, must be non-null for either guard check to pass;
     * setInit loads all three from meta-data when any one is null.
     */
    private static String _serviceKey;
    private static String _secretKey;
    /**
     * Holds "auto" until setLanguage replaces it; no validation is applied to the value.
     */
    private static String _language = "auto";

    /**
     * Plain holders set and read through their accessors; nothing in this class checks or uses
     * them otherwise.
     */
    private static String _inviteCode;
    private static String _inviteUserRequestCode;

    /**
     * Single listener slot used by sendMessage; setOnSendMessage replaces it, and while it is null
     * messages are dropped.
     */
    private static OnSendMessageListener _listener;

    /**
     * Null until setInit creates it, so getDeviceUniqueID, setDeviceUniqueID and stats need
     * setInit to have run.
     */
    static UniqueID uniqueID;

    /**
     * Reads "unknown" until setUserName is called.
     */
    private static String _name = "unknown";

    /**
     * Help-desk extras shared by every openHelpDesk call; setHelpDeskOptional adds or overwrites a
     * key (a repeated key keeps the last value), and nothing in this class removes entries.
     */
    static HashMap<String, String> _optional = new HashMap<String, String>();

    /**
     * Full readiness test used by almost every backend call: activity, user ID, app ID and both
     * keys must all be non-null. Any null, for example a user ID not yet set, makes the caller log
     * and return.
     */
    static final boolean CheckInit() {
        return _activity != null && _uuid != null && _appID != null && _serviceKey != null && _secretKey != null;
    }

    /**
     * Same as CheckInit minus the user ID, so openAppleID, its only caller, can run before a user
     * ID exists.
     */
    static final boolean CheckServie() {
        return _activity != null && _appID != null && _serviceKey != null && _secretKey != null;
    }

    /**
     * Sends with no extra message and no listener. On a failed check only a log line is written;
     * no callback or exception reaches the caller.
     */
    public static void PostboxItemSend(String itemCode, int itemCount, int itemExpireDay) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemSend(itemCode, itemCount, null, itemExpireDay, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Listener-less form of accessEvent; the request result is not delivered to any listener here.
     */
    public static void accessEvent() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Access.event(null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Arguments go through unchanged; any range rules for value or expiry are left to
     * Cache.decrby.
     */
    public static void cacheDecrby(String key, int value, final int expiry, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.decrby(key, value, expiry, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Like the other cache wrappers, the listener is never called when the init or network check
     * fails, so callers should not wait on it then.
     */
    public static void cacheDel(String key, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.del(key, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Passes the key and listener straight to Cache.exists.
     */
    public static void cacheExists(String key, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.exists(key, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Reads a single key; use cacheMultiGet for several keys in one call.
     */
    public static void cacheGet(String key, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.get(key, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Mirror of cacheDecrby, forwarding value and expiry unchanged to Cache.incrby.
     */
    public static void cacheIncrby(String key, int value, final int expiry, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.incrby(key, value, expiry, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Joins the keys into one comma-separated string before calling Cache.multiGet; keys must be
     * non-null as an array.
     */
    public static void cacheMultiGet(String[] keys, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            StringBuilder sb = new StringBuilder();
            for (String key : keys) {
                // The separator depends on the builder's length, not the index: ["a","b","c"]
                // gives "a,b,c", an empty array gives "", and ["", "b"] gives "b" because the
                // empty first key leaves the builder empty.
                if (sb.length() == 0) {
                    sb.append(key);
                } else {
                    sb.append("," + key);
                }
            }

            Cache.multiGet(sb.toString(), listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Stores value under key with the given expiry through Cache.set.
     */
    public static void cacheSet(String key, String value, final int expiry, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Cache.set(key, value, expiry, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Not guarded by CheckInit; _activity must already be set by setInit, since it is dereferenced
     * directly.
     */
    public static String countryCode() {
        TelephonyManager telManager = (TelephonyManager) _activity.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telManager.getNetworkCountryIso();
        // An empty ISO code from the telephony network, for example with no SIM or no network
        // registration, is replaced by "unknown"; any other value is returned as given.
        if (code.isEmpty()) {
            code = "unknown";
        }

        return code;
    }

    /**
     * Uses autoAccept false and no listener; the other coupon overloads let callers set either.
     */
    public static void coupon(String code) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, false, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Section and limit go to Forum.thread as given; the result has no listener in this overload.
     */
    public static void forumThread(final String section, final int limit) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(section, limit, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Fetches the friend list for userID via Friend.all.
     */
    public static void friend(String userID, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.all(userID, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The first ID is the requester and the second the user accepting; swapping them changes who
     * is sent to Friend.accept.
     */
    public static void friendAccept(String requestUserID, String acceptUserID, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.accept(requestUserID, acceptUserID, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same argument order as friendAccept: requester first, then the user to delete.
     */
    public static void friendDelete(String requestUserID, String deleteUserID, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.delete(requestUserID, deleteUserID, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Looks up one user's friend info through Friend.info.
     */
    public static void friendInfo(String userID, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.info(userID, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Forwards userID to Friend.ready; no other logic here.
     */
    public static void friendReady(String userID, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.ready(userID, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Requester's ID plus the target's friend code, passed to Friend.request.
     */
    public static void friendRequest(String requestUserID, String friendCode, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Friend.request(requestUserID, friendCode, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Returns null until setInit has run.
     */
    public static Activity getActivity() {
        return _activity;
    }

    public static String getAppID() {
        return _appID;
    }

    public static int getAppVersion() {
        return _appVersion;
    }

    /**
     * Requires setInit first, because uniqueID is created there.
     */
    public static String getDeviceUniqueID() {
        return uniqueID.getID();
    }

    public static String getInviteCode() {
        return _inviteCode;
    }

    public static String getInviteUserRequestCode() {
        return _inviteUserRequestCode;
    }

    public static String getLanguage() {
        return _language;
    }

    public static String getSecretKey() {
        return _secretKey;
    }

    public static String getServiceKey() {
        return _serviceKey;
    }

    /**
     * Returns whatever setUniqueUserID stored, or null.
     */
    public static String getUniquUserID() {
        return _uuid;
    }

    public static String getUserName() {
        return _name;
    }

    /**
     * Passes false for autoRenewing and no listener.
     */
    public static void iapAndroid(String signature, String data, String price, String orderID, double amount) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(signature, data, price, orderID, amount, false, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Caller sets autoRenewing; autoAccept is fixed to false and there is no listener.
     */
    public static void iapAndroidOneStoreKR(String signature, String data, String price, String orderID, double amount, boolean autoRenewing) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(signature, data, price, orderID, amount, autoRenewing, false, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Hands the URL to Invite.url with no listener.
     */
    public static void invite(String url) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Invite.url(url, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Uses CheckServie instead of CheckInit, so it works without a user ID as long as the
     * activity, app ID and keys are set.
     */
    public static void openAppleID(final String url) {
        if (CheckServie() && Utils.isNetworkState(_activity)) {
            // View work is posted to the UI thread, so this method may be called from the Unity
            // thread and returns before the view appears.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new PNWView is built on each call; earlier views are not reused or closed
                    // here.
                    PNWView pnwView = new PNWView(_activity);

                    pnwView.openAppleID(url);
                    // show() is called only when the open call has not already left the view
                    // showing.
                    if (!pnwView.isShowing()) {
                        pnwView.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same UI-thread flow as openAppleID, but guarded by the full CheckInit.
     */
    public static void openBanner() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnwView = new PNWView(_activity);

                    pnwView.openBanner();
                    if (!pnwView.isShowing()) {
                        pnwView.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Opens the forum in a fresh PNWView on the UI thread.
     */
    public static void openForum() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnwView = new PNWView(_activity);

                    pnwView.openForum();
                    if (!pnwView.isShowing()) {
                        pnwView.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * articleURL is captured as a final for the UI-thread Runnable and passed to openForumView.
     */
    public static void openForumView(final String articleURL) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnwView = new PNWView(_activity);

                    pnwView.openForumView(articleURL);
                    if (!pnwView.isShowing()) {
                        pnwView.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The help desk view receives the shared _optional map, so values set earlier through
     * setHelpDeskOptional travel with every opening.
     */
    public static void openHelpDesk() {

        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PNWView pnwView = new PNWView(_activity);

                    pnwView.openHelpDesk(_optional);
                    if (!pnwView.isShowing()) {
                        pnwView.show();
                    }
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent on the UI thread and shows the system chooser for it.
     */
    public static void openShare(final String subject, final String text) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_SUBJECT, subject);
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    share.setType("text/plain");

                    // A null title lets the system pick the chooser's default heading.
                    Intent shareIntent = Intent.createChooser(share, null);
                    // Launches through safedkStartActivity rather than calling startActivity
                    // directly.
                    safedkStartActivity(_activity, shareIntent);
                }
            });
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Wrapper around Activity.startActivity that logs the call first and returns without starting
     * anything when the intent is null; activity must be non-null or startActivity throws.
     */
    private static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Requests postbox items without a listener.
     */
    public static void postbox() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.item(null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Calls Postbox.clear without a listener.
     */
    public static void postboxClear() {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.clear(null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Despite the similar name, this is separate from PostboxItemSend and adds the caller's
     * extraMessage.
     */
    public static void postboxItemSend(String itemCode, int itemCount, int itemExpireDay, String extraMessage) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemSend(itemCode, itemCount, extraMessage, itemExpireDay, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Sends to a friend's postbox; userID is the receiving user.
     */
    public static void postboxItemSendFriend(String userID, String itemCode, int itemCount, int itemExpireDay, String extraMessage) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemFriendSend(userID, itemCode, itemCount, extraMessage, itemExpireDay, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * postIDArray is a single String passed unchanged; unlike postboxMultiItemUse, no joining is
     * done.
     */
    public static void postboxItemUse(String postIDArray) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemUse(postIDArray, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Joins the IDs into a comma-separated string, as cacheMultiGet does, then calls
     * Postbox.multiItemUse.
     */
    public static void postboxMultiItemUse(final String[] postIDArray, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            StringBuilder sb = new StringBuilder();
            for (String key : postIDArray) {
                // ["10","11"] becomes "10,11"; an empty array sends "".
                if (sb.length() == 0) {
                    sb.append(key);
                } else {
                    sb.append("," + key);
                }
            }

            Postbox.multiItemUse(sb.toString(), listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Cancels by item code only, with no listener.
     */
    public static void postboxSubscriptionCancel(String itemCode) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.subscriptionCancel(itemCode, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The caller's offset is forwarded as is.
     */
    public static void postboxSubscriptionRegister(String itemCode, long offset) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.subscriptionRegister(itemCode, offset, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Lists the ranking for key, capped at limit, with no season argument.
     */
    public static void rankingList(final String key, final int limit) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(key, limit, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    public static void rankingPersonal(String key) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(key, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * order is forwarded as a raw string; valid values are decided by Ranking.record.
     */
    public static void rankingRecord(final String key, final long value, final String order) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.record(key, value, order, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Asks Ranking.season for the key, without a listener.
     */
    public static void rankingSeason(String key) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.season(key, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Not guarded; if no listener was set, the message is silently dropped.
     */
    public static void sendMessage(String objectName, String callback, String message) {
        if (_listener != null) {
            _listener.onSendMessage(objectName, callback, message);
        }
    }

    public static void setAppID(String id) {
        _appID = id;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric input such as "1.2",
     * and the old version then stays.
     */
    public static void setAppVersion(String app_ver) {
        _appVersion = Integer.parseInt(app_ver);
    }

    /**
     * uniqueID must exist, so call only after setInit.
     */
    public static void setDeviceUniqueID(String unityID) {
        uniqueID.setID(unityID);
    }

    /**
     * The entry is stored only while initialized and online; otherwise it is lost, not queued for
     * later.
     */
    public static void setHelpDeskOptional(String key, String value) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            _optional.put(key, value);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Entry point that must precede the other calls. It may be repeated: later calls keep the
     * first activity but still re-check the keys and always send an "in" stat.
     */
    public static void setInit(final Activity activity) {
        // The guard keeps the first activity and UniqueID; a second call with another activity
        // does not replace them.
        if (Plugin._activity == null) {
            Plugin._activity = activity;
            Plugin.uniqueID = new UniqueID(_activity.getApplicationContext());
        }

        try {

            // If any one of the three is null, all four values below are overwritten from
            // meta-data, including ones already set through the setters.
            if (Plugin._appID == null || Plugin._secretKey == null || Plugin._serviceKey == null) {
                ApplicationInfo ai = _activity.getPackageManager().getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);

                // metaData is null when the manifest declares none, and the fields then keep their
                // current values.
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    // Missing string keys yield null and a missing int key yields 0, so an
                    // incomplete manifest can leave CheckInit failing.
                    _appID = bundle.getString("dorlavia_id");
                    _appVersion = bundle.getInt("dorlavia_app_version");
                    _serviceKey = bundle.getString("dorlavia_service_key");
                    _secretKey = bundle.getString("dorlavia_secret_key");
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Only the stack trace is printed; initialization continues without manifest values.
            e.printStackTrace();
        } finally {
            // In finally, so the "in" stat is sent even when the package lookup fails.
            stats("in");
        }
    }

    public static void setInviteCode(String code) {
        _inviteCode = code;
    }

    public static void setInviteUserRequestCode(String code) {
        _inviteUserRequestCode = code;
    }

    /**
     * Any string is accepted, replacing the default "auto".
     */
    public static void setLanguage(String lang) {
        _language = lang;
    }

    /**
     * Passing null disables sendMessage forwarding.
     */
    public static void setOnSendMessage(OnSendMessageListener listener) {
        _listener = listener;
    }

    public static void setSecretKey(String key) {
        _secretKey = key;
    }

    public static void setServiceKey(String key) {
        _serviceKey = key;
    }

    /**
     * Setting this is needed for CheckInit to pass in most calls.
     */
    public static void setUniqueUserID(String uuid) {
        _uuid = uuid;
    }

    public static void setUserName(String name) {
        _name = name;
    }

    /**
     * Skips both the init and network checks, but still needs uniqueID from setInit.
     */
    public static void stats(String state) {
        Stats.connect(getDeviceUniqueID(), state);
    }

    /**
     * Reports "in", the same state setInit sends.
     */
    public static void statsAccess() {
        stats("in");
    }

    /**
     * Counterpart of statsAccess, reporting "out".
     */
    public static void statsExit() {
        stats("out");
    }

    /**
     * Loads the stored data for key without a listener.
     */
    public static void storageLoad(final String key) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.load(key, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * isPrivate is a boxed Boolean, so null can reach Storage.save.
     */
    public static void storageSave(final String key, final String dataJSON, final Boolean isPrivate) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.save(key, dataJSON, isPrivate, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Results go to the Unity object named "DorlaVia"; a scene without an object of that name
     * never receives them.
     */
    public static void unitySendMessage(String resultMethod, String paramJSON) {
        UnityPlayer.UnitySendMessage("DorlaVia", resultMethod, paramJSON);
    }

    /**
     * Listener form of PostboxItemSend; the extra message is still null.
     */
    public static void PostboxItemSend(String itemCode, int itemCount, int itemExpireDay, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemSend(itemCode, itemCount, null, itemExpireDay, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The listener gets the Access.event result; it is not called when the guard fails.
     */
    public static void accessEvent(OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Access.event(listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Keeps autoAccept false but delivers the result to the listener.
     */
    public static void coupon(String code, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, false, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Section and limit with a listener for the thread list.
     */
    public static void forumThread(final String section, final int limit, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(section, limit, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * autoRenewing is fixed to false here as in the listener-less form.
     */
    public static void iapAndroid(String signature, String data, String price, String orderID, double amount,
                                  OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(signature, data, price, orderID, amount, false, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Caller sets autoRenewing; autoAccept stays false.
     */
    public static void iapAndroidOneStoreKR(String signature, String data, String price, String orderID,
                                            double amount, boolean autoRenewing, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(signature, data, price, orderID, amount, autoRenewing, false, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Listener form of invite.
     */
    public static void invite(String url, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Invite.url(url, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Listener form of postbox.
     */
    public static void postbox(OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.item(listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Listener form of postboxClear.
     */
    public static void postboxClear(OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.clear(listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Full postbox send with both extraMessage and listener.
     */
    public static void postboxItemSend(String itemCode, int itemCount, int itemExpireDay, String extraMessage,
                                       OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemSend(itemCode, itemCount, extraMessage, itemExpireDay, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Friend send with extraMessage and listener.
     */
    public static void postboxItemSendFriend(String userID, String itemCode, int itemCount, int itemExpireDay,
                                             String extraMessage, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemFriendSend(userID, itemCode, itemCount, extraMessage, itemExpireDay, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The string is forwarded unjoined, as in the listener-less form.
     */
    public static void postboxItemUse(String postIDArray, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemUse(postIDArray, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Listener form of postboxSubscriptionCancel.
     */
    public static void postboxSubscriptionCancel(String itemCode, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.subscriptionCancel(itemCode, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Caller-supplied offset and a listener.
     */
    public static void postboxSubscriptionRegister(String itemCode, long offset, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.subscriptionRegister(itemCode, offset, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * No season, with a listener.
     */
    public static void rankingList(String key, int limit, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(key, limit, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Personal ranking for key, with a listener.
     */
    public static void rankingPersonal(String key, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(key, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Records value under key in the given order, with a listener.
     */
    public static void rankingRecord(final String key, final long value, final String order, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.record(key, value, order, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Season query for key, with a listener.
     */
    public static void rankingSeason(String key, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.season(key, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Listener form of storageLoad.
     */
    public static void storageLoad(final String key, final OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.load(key, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * isPrivate is boxed here too, so null reaches Storage.save unchanged.
     */
    public static void storageSave(final String key, final String dataJSON, final Boolean isPrivate,
                                   OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Storage.save(key, dataJSON, isPrivate, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Lets the caller set autoAccept; there is still no listener.
     */
    public static void coupon(String code, boolean autoAccept) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, autoAccept, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Same as forumThread with a section, but sends none, so only the limit is given.
     */
    public static void forumThread(int limit) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(null, limit, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Only this and the listener overload with autoRenewing let the caller choose it for Android
     * purchases.
     */
    public static void iapAndroid(String signature, String data, String price, String orderID, double amount, boolean autoRenewing) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(signature, data, price, orderID, amount, autoRenewing, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Both flags chosen by the caller, with no listener.
     */
    public static void iapAndroidOneStoreKR(String signature, String data, String price, String orderID, double amount, boolean autoRenewing, boolean autoAccept) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(signature, data, price, orderID, amount, autoRenewing, autoAccept, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Friend send with a null extra message and no listener.
     */
    public static void postboxItemSendFriend(String userID, String itemCode, int itemCount, int itemExpireDay) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemFriendSend(userID, itemCode, itemCount, null, itemExpireDay, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The offset comes from Utils.timeOffset() instead of a caller value; the overloads that take
     * a long offset pass the caller's value through unchanged.
     */
    public static void postboxSubscriptionRegister(String itemCode) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.subscriptionRegister(itemCode, Utils.timeOffset(), null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Adds a season argument, which goes to a different Ranking.list overload than the
     * key-and-limit forms.
     */
    public static void rankingList(final String key, final int season, final int limit) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(key, season, limit, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Personal ranking for a given season.
     */
    public static void rankingPersonal(String key, int season) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(key, season, null);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * The most general coupon form; the other coupon overloads fill in false or null for what they
     * omit.
     */
    public static void coupon(String code, boolean autoAccept, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Coupon.use(code, autoAccept, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Sends a null section, as forumThread(int) does, but with a listener.
     */
    public static void forumThread(int limit, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Forum.thread(null, limit, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Most general Android purchase form; every other iapAndroid overload fills in false or null.
     */
    public static void iapAndroid(String signature, String data, String price, String orderID, double amount, boolean autoRenewing, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.android(signature, data, price, orderID, amount, autoRenewing, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Most general form of the store-specific purchase call.
     */
    public static void iapAndroidOneStoreKR(String signature, String data, String price, String orderID, double amount, boolean autoRenewing, boolean autoAccept, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            InAppPurchase.androidOneStoreKR(signature, data, price, orderID, amount, autoRenewing, autoAccept, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Null extra message, with a listener.
     */
    public static void postboxItemSendFriend(String userID, String itemCode, int itemCount, int itemExpireDay, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.itemFriendSend(userID, itemCode, itemCount, null, itemExpireDay, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Offset from Utils.timeOffset(), with a listener.
     */
    public static void postboxSubscriptionRegister(String itemCode, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Postbox.subscriptionRegister(itemCode, Utils.timeOffset(), listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Season-aware list with a listener.
     */
    public static void rankingList(String key, int season, int limit, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.list(key, season, limit, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

    /**
     * Season-aware personal ranking with a listener.
     */
    public static void rankingPersonal(String key, int season, OnSendMessageListener listener) {
        if (CheckInit() && Utils.isNetworkState(_activity)) {
            Ranking.personal(key, season, listener);
        } else {
            Log.e(TAG, "Check your initialization settings or internet state");
        }
    }

}
