/*
 * Drives Plugin's server calls against GameServer once a user ID is set, and checks the replies.
 * Plugin reports each result through an OnSendMessageListener as "TAG success payload" or "TAG
 * fail reason", which Replies queues; a call given no listener replies to the one set in init.
 * Several tests also wait with Replies.request for the raw request, to check the parameters sent.
 * Plugin keeps its keys in static state, so a test that swaps the secret or service key puts it
 * back in a finally block; with a wrong secret, the calls end in "fail 11".
 */
package com.dorlavia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorlavia.plugin.common.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The server calls, through Plugin with a user ID set, each against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PluginApiTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty queue.
     */
    Replies replies = new Replies();

    @Before
    public void init() throws Exception {
        GameServer.start();
        // Robolectric builds the activity and drives it through its lifecycle before setInit reads
        // from it.
        Plugin.setInit(Robolectric.buildActivity(Activity.class).setup().get());
        // The calls below need a user ID; before one is set, Plugin refuses them.
        Plugin.setUniqueUserID("player-1");
        // Calls made without a listener argument deliver their replies here.
        Plugin.setOnSendMessage(replies);
    }

    @Test
    public void accessEventSendsAndClearsInviteCodes() throws Exception {
        // inviteParse stores ic and rc from the link only because the intent carries an extra.
        Utils.inviteParse(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.example/i?ic=IC1&rc=RC1")).putExtra("from", "link"));
        Plugin.accessEvent(replies);
        // The payload after the tag is the JSON of the parameters sent, so cutting off the prefix
        // leaves an object that parses.
        JSONObject sent = new JSONObject(replies.next().substring("ACCESS_EVENT success ".length()));
        assertEquals("IC1", sent.getString("invite_code"));
        assertEquals("RC1", sent.getString("invite_user_request_code"));
        // Sending the access event clears the stored invite code.
        assertNull(Plugin.getInviteCode());
        Plugin.accessEvent();
        // The second access event replies to the default listener and no longer carries
        // invite_code.
        assertTrue(!replies.next().contains("invite_code"));
    }

    @Test
    public void cacheKeepsWhatIsStored() throws Exception {
        Plugin.cacheSet("k", "v", 60, replies);
        assertTrue(replies.next().startsWith("CACHE_SET success"));
        Plugin.cacheGet("k", replies);
        assertEquals("CACHE_GET success v", replies.next());
        // Incrementing a key that doesn't exist yet starts from zero: 0 + 5 = 5, then 5 - 2 = 3.
        Plugin.cacheIncrby("n", 5, 60, replies);
        assertEquals("CACHE_INCRBY success 5", replies.next());
        Plugin.cacheDecrby("n", 2, 60, replies);
        assertEquals("CACHE_DECRBY success 3", replies.next());
        Plugin.cacheMultiGet(new String[]{"k", "n"}, replies);
        // multi-get returns a JSON object keyed by name with every value as a string, so the
        // counter reads "3".
        assertEquals("CACHE_MULTI_GET success {\"k\":\"v\",\"n\":\"3\"}", replies.next());
        Plugin.cacheDel("k", replies);
        // del answers the number of keys removed, and exists answers 0 once k is gone.
        assertEquals("CACHE_DEL success 1", replies.next());
        Plugin.cacheExists("k", replies);
        assertEquals("CACHE_EXISTS success 0", replies.next());
        Plugin.cacheMultiGet(new String[]{"", "n"}, replies);
        // With an empty string as the first key, the reply holds only n.
        assertEquals("an empty first key is lost", "CACHE_MULTI_GET success {\"n\":\"3\"}", replies.next());
    }

    @Test
    public void couponChecksTheResponseHash() throws Exception {
        // All three overloads, with or without a listener, reply to the same queue here.
        Plugin.coupon("C1");
        assertTrue(replies.next().startsWith("COUPON success {\"code\":\"C1\""));
        Plugin.coupon("C2", replies);
        assertTrue(replies.next().startsWith("COUPON success {\"code\":\"C2\""));
        Plugin.coupon("C3", true);
        assertTrue(replies.next().startsWith("COUPON success {\"code\":\"C3\""));
        // Passing true as the second argument sends callback_mode=TEST along with the code.
        Replies.request("/v3/coupon/use", "callback_mode=TEST", "code=C3");
        // A different secret key makes the hash check on the response fail, so the reply is "fail
        // 11" instead of the coupon.
        Plugin.setSecretKey("another-secret");
        try {
            Plugin.coupon("C4", false, replies);
            assertEquals("COUPON fail 11", replies.next());
        } finally {
            Plugin.setSecretKey(GameServer.SECRET_KEY);
        }
    }

    @Test
    public void forumThread() throws Exception {
        Plugin.forumThread("news", 3, replies);
        JSONObject sent = new JSONObject(replies.next().substring("FORUM_THREAD success ".length()));
        assertEquals("news", sent.getString("section"));
        // limit travels as the string "3" in the echoed parameters.
        assertEquals("3", sent.getString("limit"));
        // The overload that takes only a limit still succeeds.
        Plugin.forumThread(5);
        assertTrue(replies.next().startsWith("FORUM_THREAD success"));
    }

    @Test
    public void friendCalls() throws Exception {
        Plugin.friend("ko", replies);
        assertTrue(replies.next().startsWith("FRIEND success"));
        Plugin.friendAccept("ko", "R1", replies);
        // The relationship code passed in comes back in the reply's JSON.
        assertTrue(replies.next().contains("\"relationship_code\":\"R1\""));
        Plugin.friendDelete("ko", "R1", replies);
        assertTrue(replies.next().startsWith("FRIEND_DELETE success"));
        Plugin.friendInfo("ko", replies);
        assertTrue(replies.next().startsWith("FRIEND_INFO success"));
        Plugin.friendReady("ko", replies);
        assertTrue(replies.next().startsWith("FRIEND_READY success"));
        // The second argument of friendRequest is sent as open_id.
        Plugin.friendRequest("ko", "010", replies);
        assertTrue(replies.next().contains("\"open_id\":\"010\""));
    }

    @Test
    public void purchasesCheckTheResponseHash() throws Exception {
        Plugin.iapAndroid("gem_pack", "{}", "sig", "KRW", 1200, replies);
        assertTrue(replies.next().startsWith("IAP success {\"product_id\":\"gem_pack\""));
        // With true after the price, the request to the validation path carries sandbox=SANDBOX.
        Plugin.iapAndroidOneStoreKR("gold", "P1", "receipt", "KRW", 1200, true, replies);
        assertTrue(replies.next().startsWith("IAP success {\"product_id\":\"gold\""));
        Replies.request("kr_validation_onestore", "sandbox=SANDBOX", "purchase_id=P1");
        // Once the response hash no longer matches, both purchase paths answer "fail 11", each
        // replying to the default listener.
        Plugin.setSecretKey("another-secret");
        try {
            Plugin.iapAndroid("gem_pack", "{}", "sig", "KRW", 1200);
            assertEquals("IAP fail 11", replies.next());
            Plugin.iapAndroidOneStoreKR("gold", "P1", "receipt", "KRW", 1200, false, true);
            assertEquals("IAP fail 11", replies.next());
        } finally {
            Plugin.setSecretKey(GameServer.SECRET_KEY);
        }
    }

    @Test
    public void invite() throws Exception {
        Plugin.invite("IC9", replies);
        assertTrue(replies.next().contains("\"ic\":\"IC9\""));
    }

    @Test
    public void postboxItemsAreSentUsedAndCleared() throws Exception {
        Plugin.postboxItemSend("gold", 2, 7, "hello", replies);
        assertEquals("POSTBOX_ITEM_SEND success 0", replies.next());
        Plugin.postbox(replies);
        // The postbox reply is a JSON array of items; the first item's uid is used for the calls
        // that follow.
        JSONArray items = new JSONArray(replies.next().substring("POSTBOX success ".length()));
        String uid = items.getJSONObject(0).getString("uid");
        Plugin.postboxItemUse(uid, replies);
        assertTrue(replies.next().contains("\"item_code\":\"gold\""));
        // The uids are joined with commas, so [uid, "9"] goes out as "uid,9".
        Plugin.postboxMultiItemUse(new String[]{uid, "9"}, replies);
        assertTrue(replies.next().startsWith("POSTBOX_MULTI_ITEM_USE success {\"uids\":\"" + uid + ",9\""));
        Plugin.postboxItemSendFriend("friend-2", "gem", 1, 7, replies);
        assertEquals("POSTBOX_ITEM_FRIEND_SEND success 0", replies.next());
        Plugin.postboxSubscriptionRegister("sub", 3600L, replies);
        assertEquals("POSTBOX_SUBSCRIPTION_REGISTER success 0", replies.next());
        Plugin.postboxSubscriptionCancel("sub", replies);
        // The tag is matched exactly as Plugin sends it, with a lowercase x, so a listener keyed
        // on tags must use that spelling.
        assertEquals("POSTBOx_SUBSCRIPTION_CANCEL success 0", replies.next());
        Plugin.postboxClear(replies);
        assertEquals("POSTBOX_CLEAR success 0", replies.next());
        Plugin.postbox(replies);
        // After postboxClear, the box lists as an empty array.
        assertEquals("POSTBOX success []", replies.next());
        Plugin.setSecretKey("another-secret");
        try {
            // Single item use checks the response hash, and multi use below does too.
            Plugin.postboxItemUse(uid, replies);
            assertEquals("POSTBOX_ITEM_USE fail 11", replies.next());
            Plugin.postboxMultiItemUse(new String[]{uid}, replies);
            assertEquals("POSTBOX_MULTI_ITEM_USE fail 11", replies.next());
        } finally {
            Plugin.setSecretKey(GameServer.SECRET_KEY);
        }
    }

    @Test
    public void rankingCalls() throws Exception {
        Plugin.rankingRecord("board", 100, "data", replies);
        assertEquals("RANKING_RECORD success 0", replies.next());
        // The record request carries the score and the player data as given.
        Replies.request("/v4/ranking/record", "score=100", "player_data=data");
        Plugin.rankingList("board", 10, replies);
        assertTrue(replies.next().contains("\"limit\":\"10\""));
        Plugin.rankingPersonal("board", replies);
        assertTrue(replies.next().startsWith("RANKING_PERSONAL success"));
        Plugin.rankingSeason("board", replies);
        assertTrue(replies.next().startsWith("RANKING_SEASON success"));
    }

    @Test
    public void storageLoadsWhatWasSavedAndChecksTheHash() throws Exception {
        // true as the third argument sends private=on.
        Plugin.storageSave("slot", "{\"level\":3}", true, replies);
        assertEquals("STORAGE_SAVE success 0", replies.next());
        Replies.request("/v3/storage/save", "private=on");
        Plugin.storageLoad("slot", replies);
        // The saved JSON comes back as a string under svalue, so its quotes appear escaped in the
        // reply.
        assertTrue(replies.next().contains("\"svalue\":\"{\\\"level\\\":3}\""));
        Plugin.setSecretKey("another-secret");
        try {
            // The load without a listener replies to the default listener with "fail 11".
            Plugin.storageLoad("slot");
            assertEquals("STORAGE_LOAD fail 11", replies.next());
        } finally {
            Plugin.setSecretKey(GameServer.SECRET_KEY);
        }
    }

    @Test
    public void wrongServiceKeyReachesTheListenerAsFail() throws Exception {
        // When the server rejects the service key, its error text becomes the fail reason.
        Plugin.setServiceKey("wrong-key");
        try {
            Plugin.cacheGet("k", replies);
            assertEquals("CACHE_GET fail unknown app id or service key", replies.next());
            // A separate listener shows that the reply goes to the listener passed with the call,
            // not to the default.
            Replies callback = new Replies();
            Plugin.coupon("C5", callback);
            assertEquals("COUPON fail unknown app id or service key", callback.next());
            Plugin.accessEvent(callback);
            assertEquals("ACCESS_EVENT fail unknown app id or service key", callback.next());
        } finally {
            Plugin.setServiceKey(GameServer.SERVICE_KEY);
        }
    }
}
